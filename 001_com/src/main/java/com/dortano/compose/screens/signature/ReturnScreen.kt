/*
 * Shows the amount from TicketRules.returnAmount for a ticket and offers two actions, opening the
 * drawer or printing a ticket. A saveable printed flag drives the flow. Either button sets it,
 * which replaces the buttons with a message, re-keys the pointer input so a double tap calls
 * onDone, and starts a one-minute timer that changes the message. PrintButton supplies the shared
 * card layout for both actions.
 */
package com.dortano.compose.screens.signature

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.return_amount_label
import com.dortano.compose.generated.resources.return_open_drawer_icon
import com.dortano.compose.generated.resources.return_open_drawer_label
import com.dortano.compose.generated.resources.return_print_ticket_icon
import com.dortano.compose.generated.resources.return_print_ticket_label
import com.dortano.compose.generated.resources.return_printed_message
import com.dortano.compose.generated.resources.return_time_elapsed_message
import com.dortano.compose.components.IconComponent
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketRules

@Composable
fun ReturnScreen(
    ticket: Ticket?,
    openDrawer: () -> Unit,
    printTicket: () -> Unit,
    onDone: () -> Unit,
) {
    // rememberSaveable keeps printed across configuration changes, so the buttons don't come back
    // after a rotation once an action was taken.
    var printed by rememberSaveable { mutableStateOf(false) }

    // This is null when ticket is null, and then the amount text and its spacer are not drawn at
    // all.
    val return_ =
        ticket?.let {
            TicketRules.returnAmount(it)
        }

    // pointerInput is keyed on printed, so its coroutine restarts when the flag flips. Before
    // printing the block returns at once; afterwards it installs the double-tap detector.
    Column(
        modifier = Modifier.fillMaxSize().pointerInput(printed) {
            // Once printed, a double tap finishes the screen.
            if (printed) detectTapGestures(
                onDoubleTap = {
                    onDone()
                },
            )
        },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        return_?.let {
            Text(
                text =
                    stringResource(
                        Res.string.return_amount_label,
                        MoneyFormatter.format(it, ticket!!.currency),
                    ),
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(16.dp))
        }

        if (!printed) {
            // This button opens the drawer before setting printed, while the print button below
            // sets printed first. Both end in the same printed state.
            PrintButton(
                onClick = {
                    openDrawer()
                    printed = true
                },
                resource = Res.drawable.return_open_drawer_icon,
                text = Res.string.return_open_drawer_label,
            )

            Spacer(Modifier.height(16.dp))

            PrintButton(
                onClick =
                    {
                        printed = true
                        printTicket()
                    },
                resource = Res.drawable.return_print_ticket_icon,
                text = Res.string.return_print_ticket_label,
            )
        } else {
            // This uses plain remember rather than rememberSaveable, and the state only exists
            // inside the printed branch. After a configuration change it resets to false and the
            // minute-long wait starts over.
            var isTimeElapsed by remember { mutableStateOf(false) }

            val elapsedText =
                if (!isTimeElapsed)
                    stringResource(Res.string.return_printed_message)
                else
                    stringResource(Res.string.return_time_elapsed_message)

            Text(
                text = elapsedText,
                style = MaterialTheme.typography.headlineLarge,
            )

            // Switch the message once a minute has passed.
            LaunchedEffect(Unit) {
                // Keyed on Unit, the effect runs once each time this branch enters composition. If
                // the branch leaves composition before 60 seconds pass, the delay is cancelled and
                // the flag stays false.
                delay(60.seconds)
                isTimeElapsed = true
            }
        }
    }
}

/**
 * The card is clickable with an icon at the start and a label; both actions on the screen use it.
 */
@Composable
private fun PrintButton(
    onClick: () -> Unit,
    resource: DrawableResource,
    text: StringResource,
) {
    // clickable comes after padding in the chain, so the horizontal margin around the card does
    // not respond to taps.
    Card(
        modifier =
            Modifier.fillMaxWidth()
                .padding(horizontal = AppSpacing.horizontal)
                .clickable { onClick() },
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            IconComponent(
                resource,
                null,
            )

            // The Box takes the rest of the row's width. align(Center) on the text overrides the
            // box's TopStart alignment, so the label is centred in the space to the right of the
            // icon.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = stringResource(text),
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}
