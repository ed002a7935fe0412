/*
 * Renders the payment screen for the ticket in the navigation event's UI state and reacts when
 * that state reports a finished payment. PaymentScreen collects the state flow, picks a title and
 * passes the state to PaymentContent. PaymentContent lays out the total, the cash and check
 * buttons, the resign button and the optional sections. PaymentButtons collects the same flow
 * itself, so its buttons follow isProcessing even though it receives only the event object.
 * Payments and submissions go back through methods on that event object, and navigation goes out
 * through the onBack, onAction and onResign callbacks.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.util.LocalAccount
import com.dortano.compose.components.ScreenScaffold
import com.dortano.core.data.util.formatCurrency
import com.dortano.core.data.util.roundToInterval
import com.dortano.core.data.validation.isLeadsOnlineReady
import com.dortano.core.model.Ticket
import com.dortano.core.model.totalAmount
import com.dortano.core.navigation.payment.NavigationEvent
import com.dortano.core.navigation.payment.NavigationHost
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.payment_ticket_title
import com.dortano.compose.generated.resources.payment_title
import com.dortano.compose.generated.resources.ticket_total

import org.jetbrains.compose.resources.stringResource

/**
 * Shared spacing in dp, used for the outer padding, the card padding, the spacing between items
 * and the gaps between sections.
 */
private const val MARGIN = 16

@Composable
fun PaymentScreen(
    events: NavigationEvent,
    onBack: () -> Unit,
    onAction: () -> Unit,
    onResign: () -> Unit,
) {
    // Reading value here makes the screen recompose on every new state that uiState emits.
    val state = events.uiState.collectAsState().value
    val ticket = state.ticket

    // With a ticket, the title includes its number, or "--" when that number is null; without a
    // ticket, the generic payment title is used.
    val ticketTitle = ticket?.let { t ->
        stringResource(
            Res.string.payment_ticket_title,
            t.ticketNumber?.toString() ?: "--",
        )
    }
        ?: stringResource(Res.string.payment_title)

    ScreenScaffold(
        title = ticketTitle,
        navigateBack = onBack,
        content = {
            if (ticket != null) {
                // Content is drawn only for a non-null ticket, and PaymentContent relies on this
                // when it unwraps state.ticket.
                PaymentContent(state, events, onResign)
            }
        },
    )

    // The effect is keyed on the flag, so it reruns only when the flag changes; onAction fires
    // once per change to true, not on every recomposition.
    LaunchedEffect(state.isPaymentComplete) {
        if (state.isPaymentComplete) {
            onAction()
        }
    }
}

@Composable
fun PaymentContent(
    state: NavigationHost,
    events: NavigationEvent,
    onResign: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(MARGIN.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(MARGIN.dp),
                verticalArrangement = Arrangement.spacedBy(MARGIN.dp),
            ) {
                // The non-null assertion holds because PaymentScreen composes this only when the
                // ticket is non-null; a caller passing a state without a ticket would throw here.
                TicketTotal(state.ticket!!)

                HorizontalDivider()

                PaymentButtons(events)
            }
        }

        Spacer(modifier = Modifier.height(MARGIN.dp))

        ResignSection(state.isProcessing, onResign)

        Spacer(modifier = Modifier.height(MARGIN.dp))

        FingerprintSection(state, events)

        if (state.showLeadsOnline) {
            // Submission is only offered while no payment is running and the ticket qualifies
            val canSubmit = !state.isProcessing &&
                (state.ticket?.let { isLeadsOnlineReady(it) } ?: false)

            LeadsOnlineButton(state.leadsOnlineState, events::submitToLeadsOnline, canSubmit)
        }
    }
}

@Composable
fun TicketTotal(ticket: Ticket) {
    // Throws unless an enclosing composition provides an account.
    val account = LocalAccount.current!!

    // The ticket total is rounded to the account's interval first, and only the rounded amount is
    // formatted in the account currency.
    val total = roundToInterval(
        totalAmount(ticket),
        account.roundingInterval,
    )

    Text(
        text = stringResource(Res.string.ticket_total, formatCurrency(total, account.currency)),
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
fun PaymentButtons(events: NavigationEvent) {
    val state by events.uiState.collectAsState()
    // Both payment buttons are disabled while a payment is processing, so neither can be tapped
    // again until processing ends.
    val enabled = !state.isProcessing

    if (state.isPrinting) {
        Text("Printing ticket...")
    }

    Button(
        onClick = { events.payWithCash() },
        enabled = enabled,
    ) {
        Text("Pay with Cash")
    }

    HorizontalDivider()

    // The typed check number survives recomposition but is lost when this leaves the composition;
    // it is sent exactly as typed, even when empty.
    val checkNumber = remember { mutableStateOf("") }

    TextField(
        value = checkNumber.value,
        onValueChange = { checkNumber.value = it },
        label = {
            Text("Check Number")
        },
    )

    Button(
        onClick = { events.payWithCheck(checkNumber.value) },
        enabled = enabled,
    ) {
        Text("Pay with Check")
    }
}

@Composable
private fun ResignSection(
    isProcessing: Boolean,
    onResign: () -> Unit,
) {
    // Disabled while processing, the same rule the payment buttons follow.
    OutlinedButton(
        onClick = onResign,
        enabled = isProcessing.not(),
    ) {
        Text("Resign Ticket")
    }
}
