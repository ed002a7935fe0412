/*
 * Turns the backend client's session status into a Boolean StateFlow that is true only for
 * SessionStatus.Authenticated.
 */
package com.dortano.core.data

import dev.zacsweers.metro.Inject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Whether the shared backend client holds a signed-in session. */
@Inject
class AuthRepository(client: SupabaseClient) {
    /**
     * Eagerly starts collecting at construction in its own scope. The initial value is read from
     * the current status, so the flow is right before the first mapped value arrives.
     */
    private val authenticated: StateFlow<Boolean> = client.auth.sessionStatus
        .map { it is SessionStatus.Authenticated }
        .stateIn(
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            SharingStarted.Eagerly,
            client.auth.sessionStatus.value is SessionStatus.Authenticated,
        )

    fun isAuthenticatedFlow(): StateFlow<Boolean> = authenticated
}
