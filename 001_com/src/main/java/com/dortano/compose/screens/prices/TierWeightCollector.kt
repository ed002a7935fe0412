/*
 * Collects edited price tiers. For each tier, it checks minWeightText with checkFieldValue against
 * WeightUnits and WeightValidator and passes the result to updateErrorMessage with
 * weightErrorText.
 */
package com.dortano.compose.screens.prices

import androidx.compose.runtime.MutableState
import com.dortano.core.common.value.Weight
import com.dortano.core.model.validation.WeightValidator
import kotlinx.coroutines.flow.FlowCollector

internal class TierWeightCollector(
    private val weightUnit: String,
    private val weightLabel: String,
    private val onTierEdited: (EditingPriceTier) -> Unit,
    private val weightErrorText: MutableState<String>
) : FlowCollector<EditingPriceTier> {
    override suspend fun emit(value: EditingPriceTier) {
        updateErrorMessage(
            weightErrorText,
            checkFieldValue(
                value.minWeightText,
                WeightUnits,
                ::isWeightValid,
                weightUnit,
                weightLabel
            )
        )
        // The tier is forwarded after the error text is updated, even when the weight fails the
        // check.
        onTierEdited(value)
    }
    private fun isWeightValid(value: Weight) = WeightValidator.isValidWeight(value)
}
