package com.dortano.core.common.value

import io.fluidsonic.currency.Currency
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat

/**
 * Display text for amounts, prices and weights in the default locale, and parsing of typed
 * amounts and weights (plain numbers with "." as decimal point; "," groups digits).
 */
object MoneyFormatter {

    /** [money] with the currency's symbol, or as a plain number when there is no currency. */
    fun format(money: Money, currency: Currency?): String =
        numberFormat(currency, Money.SCALE, Money.SCALE).format(money.toBigDecimal())

    /** [price] with the currency's symbol and two to four decimal places. */
    fun format(price: Price, currency: Currency?): String =
        numberFormat(currency, 2, Price.SCALE).format(price.toBigDecimal())

    /** [weight] with grouping and only the decimals it has, such as "1,234.5". */
    fun formatWeight(weight: Weight): String =
        numberFormat(null, 0, Weight.SCALE).format(weight.toBigDecimal())

    /** The amount typed in [text], or null when it is blank, not a number or finer than a cent. */
    fun parseOrNull(text: String): Money? = parseDecimal(text, Money.SCALE)?.let(Money::of)

    /** The weight typed in [text], or null when it is blank, not a number or finer than thousandths. */
    fun parseWeight(text: String): Weight? = parseDecimal(text, Weight.SCALE)?.let(Weight::of)

    private fun numberFormat(currency: Currency?, minDigits: Int, maxDigits: Int): NumberFormat {
        val javaCurrency = currency?.let { runCatching { java.util.Currency.getInstance(it.code.toString()) }.getOrNull() }
        val format = if (javaCurrency == null) {
            NumberFormat.getNumberInstance()
        } else {
            NumberFormat.getCurrencyInstance().also { it.currency = javaCurrency }
        }
        format.minimumFractionDigits = minDigits
        format.maximumFractionDigits = maxDigits
        format.roundingMode = RoundingMode.HALF_UP
        return format
    }
}

/** Same text as [MoneyFormatter.format]. */
fun Money.format(currency: Currency?): String = MoneyFormatter.format(this, currency)

/** Same text as [MoneyFormatter.formatWeight]. */
fun Weight.format(): String = MoneyFormatter.formatWeight(this)

/** Same text as [MoneyFormatter.format]. */
fun Money.toDisplayString(currency: Currency?): String = MoneyFormatter.format(this, currency)

/** Same text as [MoneyFormatter.formatWeight]. */
fun Weight.toDisplayString(): String = MoneyFormatter.formatWeight(this)

/** The formatted weight, or "-" for none. */
fun Weight?.formatMoney(): String = this?.let(MoneyFormatter::formatWeight) ?: "-"

/** The amount as editable text such as "12.50", or empty for none; [MoneyFormatter.parseOrNull] reads it back. */
fun formatMoneyInput(money: Money?): String = money?.toString().orEmpty()

/** The weight as editable text such as "1234.5", or empty for none; [MoneyFormatter.parseWeight] reads it back. */
fun formatWeightInput(weight: Weight?): String = weight?.toString().orEmpty()

/** The weight with grouping and all three decimal places, such as "1,234.500". */
fun Weight.toStringFull(): String = numberFull(toBigDecimal())

/** The amount with grouping and both decimal places, such as "1,234.50". */
fun Money.toStringFull(): String = numberFull(toBigDecimal())

private fun numberFull(value: BigDecimal): String =
    NumberFormat.getNumberInstance().also {
        it.minimumFractionDigits = value.scale()
        it.maximumFractionDigits = value.scale()
    }.format(value)
