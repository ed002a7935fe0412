/*
 * Sealed state with three cases: Blank, Valid with a Price and a plain-number flag, or Invalid
 * with one PriceProblem.
 */
package com.dortano.compose.screens.prices

import com.dortano.core.common.value.Price

sealed interface PriceState {

    data object Blank : PriceState

    data class Valid(
        val price: Price,
        val isPlainNumber: Boolean,
    ) : PriceState

    data class Invalid(
        val problem: PriceProblem,
    ) : PriceState

}
