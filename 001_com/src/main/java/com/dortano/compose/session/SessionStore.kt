package com.dortano.compose.session

import kotlinx.coroutines.flow.StateFlow

/**
 * Session state exposed to the UI.
 */
interface SessionStore {
    /** Whether the session is currently authenticated. */
    val isAuthenticated: Boolean

    /** Available factors. */
    val factors: StateFlow<List<Factor>>

    /** Current status, or null. */
    val status: StateFlow<String?>

    /** Submits [code]. */
    suspend fun submitCode(code: String)

    /** Refreshes the state. */
    suspend fun refresh()

    /** Clears any in-progress state. */
    fun clear()
}
