package com.dortano.compose.session

import com.appstractive.jwt.JWT
import com.appstractive.jwt.from
import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.AccountStatus
import com.dortano.core.model.UserId
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads app_metadata.subscription_status from [jwt] as an [AccountStatus];
 * null when the claim is missing or cannot be read.
 */
fun parseAccountStatus(jwt: String): AccountStatus? = runCatching {
    // Any failure while decoding the token is caught by runCatching and yields null.
    val payload = JWT.from(jwt).claims
    // A non-string status, such as a number, counts as missing.
    val raw =
        payload["app_metadata"]
            ?.jsonObject
            ?.get("subscription_status")
            ?.jsonPrimitive
            ?.takeIf(JsonPrimitive::isString)
            ?.content ?: return@runCatching null
    AccountStatus.fromString(raw)
}.getOrNull()

/**
 * Reads app_metadata.user_id from [jwt] as a [UserId];
 * null when the claim is missing or cannot be read.
 */
fun parseUserId(jwt: String): UserId? = runCatching {
    val payload = JWT.from(jwt).claims
    // A user_id that is not a string or not a parseable UUID yields null.
    payload["app_metadata"]
        ?.jsonObject
        ?.get("user_id")
        ?.jsonPrimitive
        ?.takeIf(JsonPrimitive::isString)
        ?.content
        ?.let(UuidParser::parseOrNull)
        ?.let { UserId(it) }
}.getOrNull()

/**
 * Returns [user] with the account status from [jwt] when the JWT's user_id matches the user's
 * supabaseUserId and the status differs; null otherwise.
 */
fun refreshStatus(user: EnrolledUser, jwt: String): EnrolledUser? {
    val jwtUserId = parseUserId(jwt) ?: return null
    // A token for a different user never changes this user.
    if (jwtUserId != user.supabaseUserId) return null
    val status = parseAccountStatus(jwt) ?: return null
    // Null also means no change, so an identical status produces no copy.
    return if (status == user.accountStatus) null else user.copy(accountStatus = status)
}
