package com.dortano.core.common.value

import kotlinx.serialization.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * An amount of money in cents (minor units of a two-decimal currency).
 */
@JvmInline
@Serializable(with = MoneySerializer::class)
value class Money(val cents: Long) : Comparable<Money> {

    operator fun plus(other: Money): Money = Money(Math.addExact(cents, other.cents))

    operator fun minus(other: Money): Money = Money(Math.subtractExact(cents, other.cents))

    operator fun unaryMinus(): Money = Money(Math.negateExact(cents))

    override fun compareTo(other: Money): Int = cents.compareTo(other.cents)

    fun isZero(): Boolean = cents == 0L

    fun isNegative(): Boolean = cents < 0L

    fun toBigDecimal(): BigDecimal = BigDecimal.valueOf(cents, SCALE)

    /** Plain decimal text such as "-12.50", as typed into a field and sent on the wire. */
    override fun toString(): String = toBigDecimal().toPlainString()

    companion object {
        internal const val SCALE = 2

        val ZERO = Money(0)

        fun zero(): Money = ZERO

        /** Rounds half away from zero to whole cents. */
        fun of(value: BigDecimal): Money = Money(value.setScale(SCALE, RoundingMode.HALF_UP).unscaledValue().longValueExact())

        /** Parses text as [MoneyFormatter.parseOrNull] does, failing on text that does not parse. */
        fun parse(text: String): Money =
            parseDecimal(text, SCALE)?.let(::of) ?: throw NumberFormatException("Not an amount: \"$text\"")
    }
}

private val number = Regex("""[-+]?(\d+\.?\d*|\.\d+)""")

private val limit = BigDecimal.valueOf(Long.MAX_VALUE).movePointLeft(Price.SCALE)

/**
 * The number typed in [text] (plain digits with "." as decimal point; "," groups digits), or null
 * when it is blank, not a number, has more than [scale] decimals or is too large to hold.
 */
internal fun parseDecimal(text: String, scale: Int): BigDecimal? {
    val plain = text.trim().replace(",", "")
    if (!number.matches(plain)) return null
    val decimal = BigDecimal(plain)
    if (decimal.stripTrailingZeros().scale() > scale) return null
    if (decimal.abs() >= limit) return null
    return decimal
}
