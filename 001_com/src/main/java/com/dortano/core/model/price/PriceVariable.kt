package com.dortano.core.model.price

import com.dortano.core.common.value.PriceVariableValue
import kotlin.time.Instant

/** A named value that price formulas use, such as a market price. */
data class PriceVariable(
    val id: PriceVariableId,
    val name: String,
    val value: PriceVariableValue,
    val description: String,
    val effectiveDate: Instant,
    val updatedAt: Instant,
)
