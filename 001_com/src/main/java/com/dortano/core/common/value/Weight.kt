package com.dortano.core.common.value

import kotlinx.serialization.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A weight in thousandths of its unit of measure.
 */
@JvmInline
@Serializable(with = WeightSerializer::class)
value class Weight(val thousandths: Long) : Comparable<Weight> {

    operator fun plus(other: Weight): Weight = Weight(Math.addExact(thousandths, other.thousandths))

    operator fun minus(other: Weight): Weight = Weight(Math.subtractExact(thousandths, other.thousandths))

    override fun compareTo(other: Weight): Int = thousandths.compareTo(other.thousandths)

    fun toBigDecimal(): BigDecimal = BigDecimal.valueOf(thousandths, SCALE)

    /** Plain decimal text without trailing zeros, such as "1234.5". */
    override fun toString(): String = toBigDecimal().stripTrailingZeros().toPlainString()

    companion object {
        internal const val SCALE = 3

        val ZERO = Weight(0)

        fun zero(): Weight = ZERO

        /** Rounds half away from zero to thousandths. */
        fun of(value: BigDecimal): Weight = Weight(value.setScale(SCALE, RoundingMode.HALF_UP).unscaledValue().longValueExact())
    }
}
