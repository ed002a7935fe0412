/*
 * Holds a user as a password sign-in returned them, with derived properties that mirror
 * EnrolledUser's field names so the two can be merged.
 */
package com.dortano.compose.session

import com.dortano.core.model.AccountId
import com.dortano.core.model.AccountStatus
import com.dortano.core.model.UserId

/** A user as a password sign-in returned them: the token claims and the session's tokens. */
data class RemoteUser(
    val userId: UserId,
    val accountId: AccountId,
    val email: String,
    val displayName: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val subscriptionStatus: AccountStatus?,
) {
    val supabaseUserId: UserId get() = userId
    val id: String get() = userId.toString()
    val username: String get() = email
    /**
     * Splits displayName at the first space: "first middle last" gives "first" and "middle last".
     * A name without a space is all first name, and lastName is null.
     */
    val firstName: String get() = displayName.substringBefore(' ')
    val lastName: String? get() = displayName.substringAfter(' ', "").ifBlank { null }
    val joinedAt: Long? get() = null
    val accountStatus: AccountStatus? get() = subscriptionStatus
}
