package com.dortano.compose.screens.payment

import kotlinx.coroutines.flow.update

/** Lambda storing the latest till cash state in the view model's state. */
private class UpdateSelectionLambda(
    private val viewModel: PaymentViewModel,
) {
    /**
     * MutableStateFlow.update retries the copy if another writer changes the state meanwhile.
     */
    suspend fun setState(value: TillCashState?) {
        viewModel.mutableState.update { it.copy(tillState = value) }
    }
}
