/*
 * Sealed set of problems that PriceState.Invalid carries; only Syntax and UnknownVariables hold
 * extra data.
 */
package com.dortano.compose.screens.prices

sealed interface PriceProblem {

    data object NotANumber : PriceProblem

    data object OutOfRange : PriceProblem

    data object DivisionByZero : PriceProblem

    data class Syntax(val detail: String) : PriceProblem

    data class UnknownVariables(val names: List<String>) : PriceProblem

}
