/*
 * Picks and shows the heading for a ticket total in headline-small style.
 */
package com.dortano.compose.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.totalWithVatLabel
import com.dortano.compose.generated.resources.total_label
import org.jetbrains.compose.resources.stringResource

internal class TicketTotalRowLabel(
    private val hasVatDocuments: Boolean,
    private val totalWithVat: BigDecimal?,
    private val totalWithoutVat: BigDecimal?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The VAT label is used only when VAT documents exist and the two totals differ. For
        // example, totals of 12.10 and 10.00 choose totalWithVatLabel, while equal totals or no
        // VAT documents fall back to total_label. Two null totals count as equal here.
        val labelKey = if (hasVatDocuments && totalWithVat != totalWithoutVat) {
            Res.string.totalWithVatLabel
        } else {
            Res.string.total_label
        }
        val labelText = stringResource(labelKey)
        Text(
            text = labelText,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}
