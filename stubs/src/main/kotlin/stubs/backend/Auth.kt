// Stand-in for Supabase's GoTrue (/auth/v1): password and refresh-token grants with stored, rotated
// refresh tokens, logout, password recovery and the current user. Access tokens carry the account,
// user, name and the account's subscription status as they are in the data file when issued.
package stubs.backend

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val ACCESS_TOKEN_SECONDS = 3600L

/** GoTrue lets a rotated refresh token be used again this long, for clients refreshing at once. */
private const val REUSE_SECONDS = 10L

private val random = SecureRandom()

private fun seconds() = System.currentTimeMillis() / 1000

/** Both GoTrue error shapes at once: supabase-kt raises an AuthRestException for the `error_code` one. */
private fun grantError(code: String, description: String) = ApiException(
    400,
    buildJsonObject {
        put("code", 400); put("error_code", code); put("msg", description)
        put("error", "invalid_grant"); put("error_description", description)
    },
)

private fun authError(status: Int, code: String, message: String) = ApiException(
    status, buildJsonObject { put("code", status); put("error_code", code); put("msg", message) },
)

private fun Backend.metadata(user: AuthUser): Pair<JsonObject, JsonObject> {
    val row = store.rows("user").firstOrNull { it.text("id") == user.userId }
        ?: throw authError(500, "unexpected_failure", "No user row for ${user.email}")
    val accountId = row.text("account_id")!!
    val app = buildJsonObject {
        put("provider", "email")
        put("providers", buildJsonArray { add(JsonPrimitive("email")) })
        put("account_id", accountId)
        put("user_id", user.userId)
        store.data.subscriptionStatus[accountId]?.let { put("subscription_status", it) }
    }
    return app to buildJsonObject { put("name", row.text("name")) }
}

private fun Backend.userJson(user: AuthUser): JsonObject {
    val (app, meta) = metadata(user)
    return buildJsonObject {
        put("id", user.id); put("aud", "authenticated"); put("role", "authenticated"); put("email", user.email)
        put("email_confirmed_at", user.createdAt); put("confirmed_at", user.createdAt); put("phone", "")
        put("app_metadata", app); put("user_metadata", meta); put("identities", JsonArray(emptyList()))
        put("created_at", user.createdAt); put("updated_at", user.createdAt); put("is_anonymous", false)
    }
}

/** The session answer of both grants: a new access token for [session] with [refresh]. */
private fun Backend.sessionJson(user: AuthUser, session: AuthSession, refresh: RefreshToken): JsonObject {
    val (app, meta) = metadata(user)
    val issued = seconds()
    val claims = buildJsonObject {
        put("aud", "authenticated"); put("exp", issued + ACCESS_TOKEN_SECONDS); put("iat", issued)
        put("iss", "$url/auth/v1"); put("sub", user.id); put("email", user.email); put("phone", "")
        put("app_metadata", app); put("user_metadata", meta); put("role", "authenticated"); put("aal", "aal1")
        put("amr", buildJsonArray { add(buildJsonObject { put("method", "password"); put("timestamp", issued) }) })
        put("session_id", session.id); put("is_anonymous", false)
    }
    return buildJsonObject {
        put("access_token", tokens.sign(claims)); put("token_type", "bearer"); put("expires_in", ACCESS_TOKEN_SECONDS)
        put("expires_at", issued + ACCESS_TOKEN_SECONDS); put("refresh_token", refresh.token); put("user", userJson(user))
    }
}

private fun newRefreshToken(sessionId: String): RefreshToken {
    val bytes = ByteArray(16).also(random::nextBytes)
    return RefreshToken(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes), sessionId, seconds())
}

private fun Backend.endSessions(ids: Set<String>) {
    store.data.sessions.removeAll { it.id in ids }
    store.data.refreshTokens.removeAll { it.sessionId in ids }
}

suspend fun Backend.token(call: ApplicationCall): Reply {
    val body = Json.parseToJsonElement(call.receiveText()) as JsonObject
    return when (call.request.queryParameters["grant_type"]) {
        "password" -> passwordGrant(body.text("email").orEmpty(), body.text("password").orEmpty())
        "refresh_token" -> refreshGrant(body.text("refresh_token").orEmpty())
        else -> throw authError(400, "validation_failed", "unsupported_grant_type")
    }
}

private fun Backend.passwordGrant(email: String, password: String): Reply = store.write {
    val user = store.data.authUsers.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    if (user == null || user.password != password) throw grantError("invalid_credentials", "Invalid login credentials")
    val session = AuthSession(newId(), user.id)
    val refresh = newRefreshToken(session.id)
    store.data.sessions += session
    store.data.refreshTokens += refresh
    Reply(200, sessionJson(user, session, refresh).toString())
}

/**
 * Rotates [given]: a live token is revoked and replaced; a revoked one is answered with its
 * replacement within the reuse interval, and after that ends its whole session (a stolen token
 * replayed); an unknown one is refused.
 */
private fun Backend.refreshGrant(given: String): Reply = store.write {
    val refreshTokens = store.data.refreshTokens
    val token = refreshTokens.firstOrNull { it.token == given } ?: throw grantError("refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
    val session = store.data.sessions.first { it.id == token.sessionId }
    val user = store.data.authUsers.first { it.id == session.authUserId }
    if (!token.revoked) {
        val next = newRefreshToken(session.id)
        token.revoked = true
        token.child = next.token
        refreshTokens += next
        return@write Reply(200, sessionJson(user, session, next).toString())
    }
    val child = refreshTokens.firstOrNull { it.token == token.child }
    if (child != null && !child.revoked && seconds() - child.issuedAt < REUSE_SECONDS) {
        return@write Reply(200, sessionJson(user, session, child).toString())
    }
    endSessions(setOf(session.id))
    grantError("refresh_token_already_used", "Invalid Refresh Token: Already Used").let { Reply(it.status, it.body.toString()) }
}

/** The session and sign-in of a request's access token, as long as that session hasn't ended. */
private fun Backend.signedIn(call: ApplicationCall): Pair<AuthSession, AuthUser> {
    val claims = tokens.verify(bearer(call)) ?: throw authError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, or token is expired")
    val session = store.data.sessions.firstOrNull { it.id == claims.text("session_id") }
        ?: throw authError(403, "session_not_found", "Session from session_id claim in JWT does not exist")
    return session to store.data.authUsers.first { it.id == session.authUserId }
}

fun Backend.logout(call: ApplicationCall): Reply = store.write {
    val (session, user) = signedIn(call)
    val sessions = store.data.sessions.filter { it.authUserId == user.id }.map { it.id }.toSet()
    endSessions(
        when (call.request.queryParameters["scope"]) {
            "local" -> setOf(session.id)
            "others" -> sessions - session.id
            else -> sessions
        },
    )
    Reply(204, null)
}

fun Backend.currentUser(call: ApplicationCall): Reply = store.read {
    Reply(200, userJson(signedIn(call).second).toString())
}

/** No mail leaves this machine: the request is written to the log, and answered as GoTrue does for any address. */
suspend fun Backend.recover(call: ApplicationCall): Reply {
    val email = (Json.parseToJsonElement(call.receiveText()) as JsonObject).text("email").orEmpty()
    val known = store.read { store.data.authUsers.any { it.email.equals(email.trim(), ignoreCase = true) } }
    println("Password recovery asked for $email (${if (known) "a known user" else "no such user"}), redirect ${call.request.queryParameters["redirect_to"]}")
    return Reply(200, "{}")
}
