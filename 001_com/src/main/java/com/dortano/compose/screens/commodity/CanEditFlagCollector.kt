/*
 * Copies each Boolean collected from a flow into the view model's mutable state as its canEdit
 * flag.
 */
package com.dortano.compose.screens.commodity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class CanEditFlagCollector(private val viewModel: CommodityEditViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        setCanEdit(value)
    }

    suspend fun setCanEdit(canEdit: Boolean) {
        // The atomic update changes only canEdit.
        viewModel.mutableState.update { it.copy(canEdit = canEdit) }
    }
}
