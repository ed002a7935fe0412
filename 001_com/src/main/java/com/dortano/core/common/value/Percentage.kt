/*
 * Wraps a percent as a BigDecimal that compares by numeric value, so 12.5 and 12.50 order as
 * equal; toString drops trailing zeros, giving "12.5", and MIN and MAX bound 0 to 100.
 */
package com.dortano.core.common.value

import kotlinx.serialization.Serializable
import java.math.BigDecimal

/**
 * A percentage, 0 to 100 for a valid share.
 */
@JvmInline
@Serializable(with = PercentageAsFractionSerializer::class)
value class Percentage(val percent: BigDecimal) : Comparable<Percentage> {

    override fun compareTo(other: Percentage): Int = percent.compareTo(other.percent)

    override fun toString(): String = percent.stripTrailingZeros().toPlainString()

    companion object {
        val MIN = Percentage(BigDecimal.ZERO)
        val MAX = Percentage(BigDecimal(100))
    }
}
