package com.dortano.compose.session

import dev.zacsweers.metro.Inject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Refreshes the access token of an [EnrolledUser] via its refresh token and
 * saves the refreshed tokens into the store.
 */
class SessionRefresher @Inject constructor(
    private val store: EnrolledUserStore,
    private val client: SupabaseClient,
) {
    /**
     * Returns [user] if its access token is still valid for more than a
     * minute, otherwise refreshes it against Supabase, saves the new tokens
     * into the store, and returns the updated user. Throws
     * [RefreshTokenRejectedException] if the refresh token is rejected and
     * [SessionRefreshException] if the refresh fails for any other reason.
     */
    suspend fun refreshSession(user: EnrolledUser): EnrolledUser {
        // Milliseconds left on the access token, and negative once it has expired. With 90_000
        // left the user is returned as is; with 60_000 or less a refresh happens.
        val remainingMs =
            user.accessTokenExpiresAt -
                Clock.System
                    .now()
                    .toEpochMilliseconds()
        if (remainingMs > 60_000L) return user

        val refreshed =
            try {
                client.auth.refreshSession(refreshToken = user.refreshToken)
            } catch (e: io.github.jan.supabase.auth.exception.AuthRestException) {
                throw RefreshTokenRejectedException(
                    message = "Refresh token rejected for ${user.email}",
                    cause = e,
                )
            } catch (e: Exception) {
                // Rethrows cancellation instead of wrapping it, so a cancelled caller does not see
                // SessionRefreshException.
                currentCoroutineContext().ensureActive()
                throw SessionRefreshException(
                    message = "Could not refresh session for ${user.email}",
                    cause = e,
                )
            }

        // Only the token fields change. The expiry is stored as epoch milliseconds to match the
        // check above.
        val updated =
            user.copy(
                refreshToken = refreshed.refreshToken,
                accessToken = refreshed.accessToken,
                accessTokenExpiresAt =
                    refreshed.expiresAt.toEpochMilliseconds(),
            )
        // Saved before returning. If save throws, the caller never receives the refreshed user.
        store.upsert(updated)
        return updated
    }

    companion object
}
