package com.dortano.core.model.price

import com.dortano.core.common.value.Weight

/** The price formula for weights from [minWeight] (or none) up to [maxWeight] (or no limit). */
data class PriceTier(
    val minWeight: Weight?,
    val maxWeight: Weight?,
    val formula: String,
)
