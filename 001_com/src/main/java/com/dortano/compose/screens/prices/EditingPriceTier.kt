package com.dortano.compose.screens.prices

import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import kotlinx.serialization.Serializable

/**
 * A price tier as the price editor holds it: the minimum weight as typed, the formula text and
 * whether that text is a formula or a fixed price (a stored tier is a formula when it is not a
 * plain number).
 */
@Serializable
data class EditingPriceTier(
    val minWeightText: String,
    val formula: String,
    val isFormula: Boolean = isInvalid(formula),
) {
    /** The typed minimum weight, or null when it is blank or not a weight. */
    val minWeight: Weight? get() = MoneyFormatter.parseWeight(minWeightText)

    /** True when the formula gives a price and a typed minimum is a positive weight. */
    fun isSaveable(variables: Map<String, PriceVariableValue>): Boolean =
        evaluateOrFallback(formula, isFormula, variables) is PriceState.Valid &&
            (minWeightText.isBlank() || minWeight?.let { it > Weight.ZERO } == true)
}

/** Why a tier's minimum weight does not follow the tier before it. */
enum class TierOrderProblem {
    MissingMinimum,
    NotAbovePrevious,
}
