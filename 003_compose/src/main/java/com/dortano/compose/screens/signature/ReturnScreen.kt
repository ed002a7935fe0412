/*
 * Shows a return confirmation: an optional rounded total, then two cards to print with or without
 * a receipt. Tapping either card records the choice in two saved flags and replaces the cards with
 * a status message. A double tap anywhere on the column then reports the receipt choice through
 * onDone. PrintButton draws each card, which differs only in icon, label and which flag value it
 * sets.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.compose.util.LocalAccount
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.theme.screenPadding
import com.dortano.core.data.util.formatCurrency
import com.dortano.core.data.util.roundToInterval
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.printWithReceiptLabel
import com.dortano.compose.generated.resources.printWithoutReceiptLabel
import com.dortano.compose.generated.resources.printingMessage

@Composable
fun ReturnScreen(total: BigDecimal?, onDone: (Boolean) -> Unit) {
    // Becomes true once either card is tapped. It gates the double tap and swaps the buttons for
    // status text, and it is saved so it survives activity recreation.
    var hasSigned by rememberSaveable { mutableStateOf(false) }
    // Records which card was tapped; this is the value handed to onDone.
    var showReceipt by rememberSaveable { mutableStateOf(false) }

    ScreenScaffold(
        title = null,
        showLogo = true
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A double tap before a card is chosen does nothing; afterwards it passes the
                    // current showReceipt value to onDone.
                    detectTapGestures(
                        onDoubleTap = {
                            if (hasSigned) onDone(showReceipt)
                        }
                    )
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val account = LocalAccount.current
            // The total line and its spacer appear only when both the total and the current
            // account are present; otherwise the buttons start at the top of the centered group.
            if (total != null && account != null) {
                // The total is rounded to the account's rounding interval first, then formatted in
                // the account's currency.
                val adjusted = roundToInterval(total, account.roundingInterval)
                val formatted = formatCurrency(adjusted, account.currency)
                Text(
                    text = "Total: $formatted",
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(16.dp))
            }

            if (!hasSigned) {
                PrintButton(
                    onClick = {
                        hasSigned = true
                        showReceipt = false
                    },
                    icon = Icons.Default.Print,
                    text = Res.string.printWithoutReceiptLabel
                )
                Spacer(Modifier.height(16.dp))
                PrintButton(
                    onClick = {
                        hasSigned = true
                        showReceipt = true
                    },
                    icon = Icons.Default.Receipt,
                    text = Res.string.printWithReceiptLabel
                )
            } else {
                // Held with remember rather than rememberSaveable, so it starts false whenever
                // this branch enters composition, including after recreation.
                var receiptShown by remember { mutableStateOf(false) }

                val message = if (!receiptShown) stringResource(Res.string.printingMessage) else "Double tap to move to next screen"

                Text(text = message, style = MaterialTheme.typography.titleMedium)

                // Keyed on Unit, this runs once after the branch first composes and not on later
                // recompositions. It flips the text from the printing message to the double-tap
                // hint.
                LaunchedEffect(Unit) {
                    receiptShown = true
                }
            }
        }
    }
}

/**
 * The whole full-width card is the click target, with the icon on the left and the label beside
 * it.
 */
@Composable
private fun PrintButton(
    onClick: () -> Unit,
    icon: ImageVector,
    text: StringResource
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = screenPadding())
            .clickable { onClick() }
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = icon, contentDescription = null)
            // The Box fills the width left after the icon, so the label is centered in that
            // remaining space rather than across the whole card.
            Box(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(text),
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    }
}
