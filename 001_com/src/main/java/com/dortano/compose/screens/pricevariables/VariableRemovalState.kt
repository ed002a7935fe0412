package com.dortano.compose.screens.pricevariables

import com.dortano.core.model.price.PriceVariable
import com.dortano.core.model.price.PriceVariableSortKey

// What removing a price variable leads to: a confirmation, or a block because it is in use.
sealed interface VariableRemovalState {
    // The variable can be removed after confirmation.
    data class Confirm(
        val variable: PriceVariable,
    ) : VariableRemovalState

    // The variable is still in use by the listed uses.
    data class InUse(
        val variable: PriceVariable,
        val uses: List<PriceVariableSortKey>,
    ) : VariableRemovalState
}
