package com.dortano.compose.components

import com.dortano.core.common.value.Weight
import com.dortano.core.model.weight.UnitOfMeasure

/**
 * Private class for holding weight reading information
 *
 * @property netWeight gross weight minus tare weight
 */
internal class WeightReading(val unit: UnitOfMeasure?, val gross: Weight, val tare: Weight) {
    /**
     * Recomputed from gross and tare on every read, never cached.
     */
    val netWeight get() = gross - tare
}
