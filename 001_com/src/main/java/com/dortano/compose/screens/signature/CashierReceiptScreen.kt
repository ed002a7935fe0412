/*
 * Shows a centered screen that lets the user choose between printing a receipt and skipping it for
 * a ticket. It displays an optional ticket label, a title, and a large amount, followed by two
 * full-width actions. The screen keeps no state: everything shown comes from the ticket passed in.
 * The caller's printReceipt and noReceipt callbacks are wired directly to the buttons. A single
 * busy flag disables both buttons at once.
 */
package com.dortano.compose.screens.signature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ic_no_receipt
import com.dortano.compose.generated.resources.ic_print
import com.dortano.compose.generated.resources.no_receipt
import com.dortano.compose.generated.resources.print_receipt
import com.dortano.compose.generated.resources.receipt_amount_due_title
import com.dortano.compose.generated.resources.receipt_payout_title
import com.dortano.compose.generated.resources.receipt_ticket_label
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketRules

import org.jetbrains.compose.resources.stringResource

@Composable
fun CashierReceiptScreen(
    ticket: Ticket?,
    busy: Boolean,
    printReceipt: () -> Unit,
    noReceipt: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(AppSpacing.screenPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label text and its spacer appear only when the ticket is non-null and
        // TicketRules.label returns a non-null value; otherwise the title becomes the first row.
        ticket?.let { TicketRules.label(it) }?.let { label ->
            Text(
                text = stringResource(Res.string.receipt_ticket_label, label),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
        }
        // money is null when there is no ticket or TicketRules.amount returns null; isPayment is
        // then false, so the amount-due title is used.
        val money = ticket?.let { TicketRules.amount(it) }
        // A negative amount gets its own title and is shown as a positive value
        val isPayment = money?.isNegative() == true
        Text(
            text = stringResource(
                if (isPayment) {
                    Res.string.receipt_payout_title
                } else {
                    Res.string.receipt_amount_due_title
                },
            ),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = if (ticket != null && money != null) {
                // For example, an amount of -12.50 is negated and formatted as 12.50. A null
                // result from MoneyFormatter falls back to "--", the same text shown for a missing
                // ticket or amount.
                MoneyFormatter.format(if (isPayment) -money else money, ticket.currency) ?: "--"
            } else {
                "--"
            },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.displayLarge,
        )

        Spacer(Modifier.height(32.dp))
        // The 480dp cap keeps the buttons from stretching across wide screens, while fillMaxWidth
        // lets them fill narrower ones.
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Both buttons use enabled = !busy, so while busy is true neither printReceipt nor
            // noReceipt can be triggered. heightIn keeps each button at least 64dp tall.
            Button(
                onClick = printReceipt,
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                enabled = !busy,
            ) {
                // contentDescription is null, so the button's text is the only label read out for
                // it.
                IconComponent(
                    Res.drawable.ic_print,
                    contentDescription = null,
                    modifier = Modifier.size(ButtonDefaults.IconSize),
                )
                Spacer(modifier = Modifier.size(ButtonDefaults.IconSpacing))
                Text(
                    text = stringResource(Res.string.print_receipt),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            OutlinedButton(
                onClick = noReceipt,
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                enabled = !busy,
            ) {
                IconComponent(
                    Res.drawable.ic_no_receipt,
                    contentDescription = null,
                    modifier = Modifier.size(ButtonDefaults.IconSize),
                )
                Spacer(modifier = Modifier.size(ButtonDefaults.IconSpacing))
                Text(
                    text = stringResource(Res.string.no_receipt),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
