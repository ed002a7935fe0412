/*
 * Copies each Boolean the flow emits into the view model's state as canManageTills, replacing the
 * previous value.
 */
package com.dortano.compose.screens.payment

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class BusyStateCollector(
    private val viewModel: PaymentViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.mutableState.update { it.copy(canManageTills = value) }
    }
}
