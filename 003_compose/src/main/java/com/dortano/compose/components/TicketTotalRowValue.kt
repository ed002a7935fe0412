/*
 * Shows one ticket total as a headline-small figure, formatted with the currency's fractionDigits,
 * or null when there is no currency.
 */
package com.dortano.compose.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.model.Currency

internal class TicketTotalRowValue(
    private val hasVatDocuments: Boolean,
    private val totalWithVat: BigDecimal?,
    private val totalWithoutVat: BigDecimal?,
    private val currency: Currency?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // There is no fallback between the two totals: with VAT documents and a null totalWithVat,
        // "-" is shown even if totalWithoutVat is set.
        val displayAmount = if (hasVatDocuments) totalWithVat else totalWithoutVat
        val formattedAmount = displayAmount?.let { MoneyFormatter.format(it, currency?.fractionDigits) } ?: "-"
        Text(
            text = formattedAmount,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}
