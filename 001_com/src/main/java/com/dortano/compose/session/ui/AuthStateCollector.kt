package com.dortano.compose.session.ui

import com.dortano.compose.session.AuthState

/**
 * Runs [onAuthenticated] when the collected auth state is [AuthState.Authenticated].
 */
internal class AuthStateCollector(private val onAuthenticated: () -> Unit) {

    /**
     * This when is an expression, so each new AuthState case needs a branch here.
     */
    suspend fun invokeTyped(state: AuthState): Unit = when (state) {
        AuthState.Authenticated -> onAuthenticated()
    }
}
