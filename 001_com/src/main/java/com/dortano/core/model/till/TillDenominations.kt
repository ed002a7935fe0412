package com.dortano.core.model.till

import com.dortano.core.common.value.Money
import io.fluidsonic.currency.Currency

/** The notes and coins a till is counted in, each named by its value ("20.00", "0.25"). */
object TillDenominations {
    private val US_DOLLAR = listOf("100.00", "50.00", "20.00", "10.00", "5.00", "2.00", "1.00", "0.50", "0.25", "0.10", "0.05", "0.01")
    private val EURO = listOf("500.00", "200.00", "100.00", "50.00", "20.00", "10.00", "5.00", "2.00", "1.00", "0.50", "0.20", "0.10", "0.05", "0.02", "0.01")

    fun denominationsOf(currency: Currency): List<String> =
        if (currency.code.toString() == "EUR") EURO else US_DOLLAR

    /** The value of [counts]: each denomination's value times how many were counted. */
    fun total(counts: Map<String, Int>): Money =
        Money(counts.entries.sumOf { (label, count) -> Money.parse(label).cents * count })
}
