package com.dortano.compose.session

/**
 * Evicts the active user's session, removes that user and returns to [SessionState.SignedOut].
 */
class SignOutSingleUserCoroutine(
    private val state: SessionState,
    private val viewModel: SessionViewModel,
    ) {
    suspend fun run() {
        // Requires an Active state; otherwise the cast throws, and neither the session nor the
        // user is touched.
        val userId = (state as SessionState.Active).user.supabaseUserId.toString()
        viewModel.sessionRepository.evictSession(userId)
        viewModel.userRepository.removeBySupabaseUserId(userId)
        viewModel.uiState.value = SessionState.SignedOut()
    }
}
