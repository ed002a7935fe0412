package com.dortano.compose.screens.payment

import kotlinx.coroutines.flow.update

/** Lambda storing the latest list of till options in the view model's state. */
private class UpdateItemsLambda(
    private val viewModel: PaymentViewModel,
) {
    suspend fun setItems(items: List<TillOption>) {
        // Only availableTills is replaced; every other state field keeps its current value.
        viewModel.mutableState.update { it.copy(availableTills = items) }
    }
}
