package com.dortano.compose.screens.category

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Copies each emitted value into the state's canEdit flag.
private class BusyCollector(
    private val owner: CategoryEditViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(busy: Boolean) {
        // update reapplies the copy on concurrent writes, keeping other fields intact.
        owner.mutableState.update { it.copy(canEdit = busy) }
    }
}
