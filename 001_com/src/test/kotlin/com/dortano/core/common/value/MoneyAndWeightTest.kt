package com.dortano.core.common.value

import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MoneyAndWeightTest {
    private val defaultLocale = Locale.getDefault()
    private val dollars = Currency.forCode(CurrencyCode.parse("USD"))

    @BeforeTest
    fun useUsLocale() = Locale.setDefault(Locale.US)

    @AfterTest
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun arithmeticAndComparison() {
        val total = Money.parse("12.50") + Money.parse("0.75") - Money.parse("20")
        assertEquals(Money(-675), total)
        assertTrue(total.isNegative() && total < Money.ZERO && -total > Money.ZERO)
        assertTrue((total - total).isZero())
        assertEquals(Weight(1_500), listOf("1", "0.75", "-0.25").fold(Weight.zero()) { sum, text -> sum + MoneyFormatter.parseWeight(text)!! })
        assertFailsWith<ArithmeticException> { Money(Long.MAX_VALUE) + Money(1) }
    }

    @Test
    fun parsingAcceptsPlainAndGroupedNumbersOnly() {
        assertEquals(Money(123_450), MoneyFormatter.parseOrNull(" 1,234.5 "))
        assertEquals(Money(-5), MoneyFormatter.parseOrNull("-.05"))
        assertEquals(Weight(12_345), MoneyFormatter.parseWeight("12.345"))
        // Blank, non-numbers and digits finer than a cent or a thousandth don't parse.
        listOf("", "  ", "abc", "1.2.3", "--1", "1.005", "$5").forEach { assertNull(MoneyFormatter.parseOrNull(it), it) }
        assertNull(MoneyFormatter.parseWeight("1.0005"))
        assertNull(MoneyFormatter.parseOrNull("99999999999999999"))
        assertFailsWith<NumberFormatException> { Money.parse("ten") }
    }

    @Test
    fun roundingIsHalfAwayFromZero() {
        assertEquals(Money(101), Money.of("1.005".toBigDecimal()))
        assertEquals(Money(-101), Money.of("-1.005".toBigDecimal()))
        assertEquals(Weight(2), Weight.of("0.0015".toBigDecimal()))
        assertEquals(Price(8_525), Price.of("0.85245".toBigDecimal()))
    }

    @Test
    fun formatting() {
        assertEquals("$1,234.50", MoneyFormatter.format(Money(123_450), dollars))
        assertEquals("-$0.05", Money(-5).format(dollars))
        assertEquals("1,234.50", MoneyFormatter.format(Money(123_450), null))
        assertEquals("$0.8525", MoneyFormatter.format(Price(8_525), dollars))
        assertEquals("$0.80", MoneyFormatter.format(Price(8_000), dollars))
        assertEquals("1,234.5", Weight(1_234_500).format())
        assertEquals("1,234.500", Weight(1_234_500).toStringFull())
        assertEquals("-", (null as Weight?).formatMoney())
        // Input text reads back to the same value.
        assertEquals("1234.5", formatWeightInput(Weight(1_234_500)))
        assertEquals(Money(-1_250), MoneyFormatter.parseOrNull(formatMoneyInput(Money(-1_250))))
        assertEquals("", formatMoneyInput(null))
    }
}
