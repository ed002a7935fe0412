package com.dortano.core.common.value

import java.math.BigDecimal

/**
 * The current value of a price variable (a market quote, say), exact as entered.
 */
@JvmInline
value class PriceVariableValue(val value: BigDecimal) {

    override fun toString(): String = value.toPlainString()

    companion object {
        /** The value of [text] as a plain decimal number, or null when it is not one. */
        fun from(text: String): PriceVariableValue? =
            text.trim().takeIf { plainDecimal.matches(it) }?.toBigDecimalOrNull()?.let { PriceVariableValue(it.stripTrailingZeros()) }

        private val plainDecimal = Regex("""[-+]?(\d+\.?\d*|\.\d+)""")
    }
}
