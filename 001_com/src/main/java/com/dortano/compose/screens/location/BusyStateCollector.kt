/*
 * Writes each emitted Boolean into the owner's state as canEdit, using update so that other fields
 * changed at the same time are kept.
 */
package com.dortano.compose.screens.location

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BusyStateCollector(private val owner: LocationEditViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        setBusy(value)
    }

    suspend fun setBusy(value: Boolean) {
        owner.mutableState.update { it.copy(canEdit = value) }
    }
}
