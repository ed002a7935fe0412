/*
 * Clears the owner's error each time text is emitted, whatever that text contains.
 */
package com.dortano.compose.screens.location

import kotlinx.coroutines.flow.FlowCollector

private class TicketsRefreshCollector(private val owner: LocationEditViewModel) : FlowCollector<CharSequence> {
    override suspend fun emit(value: CharSequence) {
        onText(value)
    }

    /**
     * The text value is ignored; only the fact that an emission happened matters.
     */
    suspend fun onText(@Suppress("UNUSED_PARAMETER") value: CharSequence) {
        owner.clearError()
    }
}
