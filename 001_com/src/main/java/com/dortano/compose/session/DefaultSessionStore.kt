/*
 * Provides a SessionStore that is never authenticated: its flows stay at an empty list and null,
 * and its calls do nothing.
 */
package com.dortano.compose.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Default no-op implementation. */
object DefaultSessionStore : SessionStore {
    override val isAuthenticated: Boolean = false
    /**
     * The mutable flow is not kept, so these values never change.
     */
    override val factors: StateFlow<List<Factor>> =
        MutableStateFlow<List<Factor>>(emptyList()).asStateFlow()
    override val status: StateFlow<String?> =
        MutableStateFlow<String?>(null).asStateFlow()

    override suspend fun submitCode(code: String) = Unit
    override suspend fun refresh() = Unit
    override fun clear() = Unit
}
