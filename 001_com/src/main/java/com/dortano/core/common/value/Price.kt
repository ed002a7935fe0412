package com.dortano.core.common.value

import kotlinx.serialization.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A price per pricing unit in ten-thousandths of the currency unit (prices carry up to four
 * decimal places).
 */
@JvmInline
@Serializable(with = PriceSerializer::class)
value class Price(val tenThousandths: Long) : Comparable<Price> {

    override fun compareTo(other: Price): Int = tenThousandths.compareTo(other.tenThousandths)

    fun toBigDecimal(): BigDecimal = BigDecimal.valueOf(tenThousandths, SCALE)

    /** Plain decimal text with at least two decimal places, such as "0.85" or "0.8525". */
    override fun toString(): String {
        val plain = toBigDecimal().stripTrailingZeros()
        return (if (plain.scale() < 2) plain.setScale(2) else plain).toPlainString()
    }

    companion object {
        internal const val SCALE = 4

        val ZERO = Price(0)

        /** Rounds half away from zero to four decimal places; fails when the price is too large. */
        fun of(value: BigDecimal): Price = Price(value.setScale(SCALE, RoundingMode.HALF_UP).unscaledValue().longValueExact())
    }
}
