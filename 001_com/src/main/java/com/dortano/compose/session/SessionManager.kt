package com.dortano.compose.session

import co.touchlab.kermit.Logger

import com.appstractive.jwt.JWT
import com.appstractive.jwt.from
import com.dortano.core.common.util.UuidParser.parseOrNull as parseUuidOrNull

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.realtime

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Binds the auth session and realtime socket of a single Supabase client to one
 * enrolled user at a time, and mirrors token rotations back into the user store.
 */
class SessionManager
internal constructor(
    private val client: SupabaseClient,
    private val userStore: EnrolledUserStore,
    scope: CoroutineScope,
) {
    private var currentUserId: String? = null

    private val logger = Logger.withTag("UserSupabaseClientCache")

    init {
        scope.launch {
            client
                .auth
                .sessionStatus
                .collect { status ->
                    if (status is SessionStatus.Authenticated) {
                        // Every Authenticated emission is persisted, including the one produced by
                        // importSession and each later refresh.
                        persistRotatedTokens(status.session)
                    }
                }
        }
    }

    /**
     * Import [user]'s session into the client's auth and return the client. Calling this
     * again for the user that is already imported does nothing; a different user replaces
     * the imported session.
     */
    suspend fun importSession(user: EnrolledUser): SupabaseClient {
        val incomingUserId = user.supabaseUserId.toString()
        // A repeat call for the user already imported returns before touching auth, so that user's
        // live session is left as it is.
        if (incomingUserId == currentUserId) return client
        logger.i { "Importing session for user $incomingUserId (was $currentUserId)" }
        // Seconds left until expiry, floored at zero: expiry 90,500 ms from now gives 90; an
        // expired token gives 0, not a negative value.
        val remainingSeconds =
            ((user.accessTokenExpiresAt - Clock.System.now().toEpochMilliseconds()) / 1000)
                .coerceAtLeast(0)
        client.auth.importSession(
            UserSession(
                accessToken = user.accessToken,
                refreshToken = user.refreshToken,
                expiresIn = remainingSeconds,
                tokenType = "bearer",
                expiresAt = Instant.fromEpochMilliseconds(user.accessTokenExpiresAt),
            ),
            autoRefresh = true,
        )
        // Set only after the import returns, so a throwing import keeps the previous id and the
        // next call retries.
        currentUserId = incomingUserId
        return client
    }

    /**
     * Disconnect the client's realtime socket. The client itself stays available.
     */
    suspend fun disconnectRealtime(userId: String) {
        // Only disconnect if it isn't already disconnected.
        if (client.realtime.status.value == Realtime.Status.DISCONNECTED) return
        logger.d { "Disconnecting realtime for $userId" }
        client.realtime.disconnect()
    }

    /** Currently does nothing. */
    suspend fun onUserLoggedOut(userId: String) {
    }

    /** Sign out the session for [userId] if it is the current one. No-op otherwise. */
    suspend fun evictSession(userId: String) {
        if (userId == currentUserId) {
            logger.i { "Evicting session for $userId" }
            // A failed sign-out is ignored; the id is still cleared so a later import for this
            // user is not skipped.
            runCatching { client.auth.signOut() }
            currentUserId = null
        }
    }

    /**
     * Mirror a token rotation onto the matching [EnrolledUser] row. The session status
     * listener routes authenticated sessions to this method.
     *
     * Skips the write when the incoming session equals what's already persisted.
     */
    private fun persistRotatedTokens(session: UserSession) {
        // Sessions whose token has no readable user id, or whose user is not in the store, are
        // dropped without creating a row.
        val userId = parseUserId(session.accessToken) ?: return
        val existing = userStore.find(userId) ?: return
        val updatedExpiresAt = session.expiresAt.toEpochMilliseconds()
        // When the token carries no readable status, the stored status is kept.
        val updatedAccountStatus = parseAccountStatus(session.accessToken) ?: existing.accountStatus
        // Identical values mean nothing rotated, so the write is skipped.
        if (
            existing.accessToken == session.accessToken &&
            existing.refreshToken == session.refreshToken &&
            existing.accessTokenExpiresAt == updatedExpiresAt &&
            existing.accountStatus == updatedAccountStatus
        ) {
            return
        }
        logger.d { "Persisting rotated tokens for $userId" }
        userStore.save(
            existing.copy(
                refreshToken = session.refreshToken,
                accessToken = session.accessToken,
                accessTokenExpiresAt = updatedExpiresAt,
                accountStatus = updatedAccountStatus,
            ),
        )
    }

    /** Decode the `app_metadata.user_id` claim from the JWT payload. */
    private fun parseUserId(token: String) =
        runCatching {
                val claims = JWT.from(token).claims
                // The claim must be a JSON string holding a valid UUID, and it is returned in that
                // UUID's text form.
                claims["app_metadata"]
                    ?.jsonObject
                    ?.get("user_id")
                    ?.jsonPrimitive
                    ?.takeIf { it.isString }
                    ?.content
                    ?.let { parseUuidOrNull(it) }
                    ?.toString()
            }
            .onFailure { e -> logger.w(e) { "Failed to parse user id from access token" } }
            .getOrNull()
}
