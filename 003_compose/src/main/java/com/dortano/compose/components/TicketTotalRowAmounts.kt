/*
 * Renders one row of three totals for a ticket, spaced 16 dp apart: with VAT, without VAT and
 * their difference. Each amount comes from TicketAmounts, is formatted by MoneyFormatter with null
 * fraction digits, and is passed into its string resource as the format argument.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.totalDifferenceValue
import com.dortano.compose.generated.resources.totalWithVatValue
import com.dortano.compose.generated.resources.totalWithoutVatValue
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketAmounts
import org.jetbrains.compose.resources.stringResource

internal class TicketTotalRowAmounts(
    private val ticket: Ticket?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A null ticket or a null total from TicketAmounts skips formatting and puts "-" in
            // place of the amount; the other two texts follow the same pattern.
            val withVatText = stringResource(
                Res.string.totalWithVatValue,
                ticket?.let { TicketAmounts.totalWithVat(it) }
                    ?.let { MoneyFormatter.format(it, null) } ?: "-"
            )
            Text(withVatText)

            val withoutVatText = stringResource(
                Res.string.totalWithoutVatValue,
                ticket?.let { TicketAmounts.totalWithoutVat(it) }
                    ?.let { MoneyFormatter.format(it, null) } ?: "-"
            )
            Text(withoutVatText)

            val difference = stringResource(
                Res.string.totalDifferenceValue,
                ticket?.let { TicketAmounts.totalDifference(it) }
                    ?.let { MoneyFormatter.format(it, null) } ?: "-"
            )
            Text(difference)
        }
    }
}
