package com.dortano.compose.session

/**
 * Disconnects the active user and returns to [SessionState.Idle], or to
 * [SessionState.NeedsInitialEnrollment] when no users are enrolled.
 */
class SignOutMultiUserCoroutine(
    private val state: SessionState,
    private val viewModel: SessionViewModel,
    ) {
    suspend fun run() {
        // State must be Active; any other state makes this cast throw before anything is
        // disconnected.
        val userId = (state as SessionState.Active).user.supabaseUserId.toString()
        viewModel.sessionRepository.disconnectRealtime(userId)
        val hasUsers = viewModel.userRepository.all.isNotEmpty()
        viewModel.uiState.value = if (hasUsers) SessionState.Idle else SessionState.NeedsInitialEnrollment
    }
}
