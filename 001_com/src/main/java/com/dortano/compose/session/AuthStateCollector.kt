/*
 * Collects session statuses and passes the access token of each authenticated session to the view
 * model's account status update, ignoring every other status.
 */
package com.dortano.compose.session

import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.FlowCollector

class AuthStateCollector<T>(
    private val viewModel: SessionViewModel,
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) = onAuthEvent(value)

    private fun onAuthEvent(status: SessionStatus) {
        if (status is SessionStatus.Authenticated) {
            viewModel.updateAccountStatus(status.session.accessToken)
        }
    }
}
