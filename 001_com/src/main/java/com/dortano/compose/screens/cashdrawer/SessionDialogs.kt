/*
 * Three Compose alert dialogs collect a cash count by denomination for a till session: one opens a
 * session, one closes it against an expected amount, and one reconciles and reopens it. Each
 * dialog keeps its own count state from rememberDenominationsState(currency). It derives a running
 * Money total from that state with rememberDenominationsTotal and lets DenominationInput edit the
 * same state. On confirm, denominationCounts turns the state into a Map<String, Int> for the
 * caller, and the two closing variants also pass an optional note. Key events inside each dialog
 * and edits to the note go to a reporter from rememberSessionActivityReporter.
 */
package com.dortano.compose.screens.cashdrawer

import com.dortano.compose.components.SpacedColumn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.close_reason
import com.dortano.compose.generated.resources.close_session
import com.dortano.compose.generated.resources.countedLabel
import com.dortano.compose.generated.resources.difference_total
import com.dortano.compose.generated.resources.expectedLabel
import com.dortano.compose.generated.resources.open_reopen_warning
import com.dortano.compose.generated.resources.open_session
import com.dortano.compose.generated.resources.row_cancel
import com.dortano.compose.generated.resources.row_cancel_button
import com.dortano.compose.generated.resources.row_close
import com.dortano.compose.generated.resources.row_dismiss
import com.dortano.compose.generated.resources.row_subtitle
import com.dortano.compose.generated.resources.row_title
import com.dortano.compose.generated.resources.total_difference
import com.dortano.compose.session.ui.detectKeyActivity
import com.dortano.compose.session.ui.rememberSessionActivityReporter
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.model.till.TillSession

import io.fluidsonic.currency.Currency

import org.jetbrains.compose.resources.stringResource

/**
 * The opening dialog shows the denomination inputs and the running total. It sends the counts to
 * onConfirm only when the total is above Money.ZERO, so with every count at zero the confirm
 * button stays disabled. A dismiss request or the cancel button calls onDismiss and nothing else.
 */
@Composable
fun OpenSessionDialog(
    currency: Currency,
    onDismiss: () -> Unit,
    onConfirm: (Map<String, Int>) -> Unit
) {
    // One state object feeds the total, the input fields and the map sent on confirm, so the total
    // on screen and the confirmed counts come from the same source.
    val counts = rememberDenominationsState(currency)
    val total = rememberDenominationsTotal(counts)
    // The reporter is attached to the whole dialog through detectKeyActivity, so key presses
    // anywhere inside it are reported.
    val clickHandler = rememberSessionActivityReporter()

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.detectKeyActivity(clickHandler),
        title = { 
            Text(
                stringResource(Res.string.open_session)
            ) 
        },
        text = {
            Column {
                // weight(1f) makes the input list take the height left after the unweighted total
                // line, so that line keeps its place below the inputs.
                SpacedColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DenominationInput(
                        state = counts,
                        currency = currency
                    )
                }
                
                // The total is formatted in the dialog's currency and appended to the localized
                // label.
                Text(stringResource(Res.string.expectedLabel) + ": ${MoneyFormatter.format(total, currency)}", style = MaterialTheme.typography.titleMedium)
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(denominationCounts(counts)) }, enabled = total > Money.ZERO) { Text(stringResource(Res.string.row_title)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.row_cancel)) } }
    )
}

/**
 * The closing dialog compares the counted total with expected and takes an optional reason. Unlike
 * the opening dialog, its confirm button has no enabled rule, so a zero count can be submitted. A
 * blank or whitespace-only note is sent as null: "  " becomes null, while " short " is passed
 * unchanged.
 */
@Composable
fun CloseSessionDialog(
    expected: Money,
    currency: Currency,
    onDismiss: () -> Unit,
    onConfirm: (Map<String, Int>, String?) -> Unit
) {
    val counts = rememberDenominationsState(currency)
    val counted = rememberDenominationsTotal(counts)
    // The difference is recomputed on each recomposition from the current total. For example,
    // counting 95.00 against an expected 100.00 gives -5.00, which is shown in the error colour
    // below.
    val diff = counted - expected
    // The note lives only in this dialog's remembered state and starts empty.
    var note by remember { mutableStateOf("") }
    val clickHandler = rememberSessionActivityReporter()

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.detectKeyActivity(clickHandler),
        title = { 
            Text(
                stringResource(Res.string.close_session)
            ) 
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                 // This line prints the expected amount; the counted total appears further down,
                 // below the inputs.
                 Text(
                     stringResource(Res.string.countedLabel) + ": ${MoneyFormatter.format(expected, currency)}"
                 )
                
                SpacedColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DenominationInput(
                        state = counts,
                        currency = currency
                    )
                }
                
                 Text(
                     stringResource(Res.string.total_difference) + ": ${MoneyFormatter.format(counted, currency)}",
                     style = MaterialTheme.typography.titleMedium
                 )
                // Only an exact zero difference uses the normal onSurface colour. Any surplus or
                // shortfall, however small, switches the text to the error colour.
                Text(
                    text = stringResource(Res.string.difference_total) + ": ${MoneyFormatter.format(diff, currency)}",
                    color = if (diff.isZero()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = {
                        // Editing the note notifies the click handler as well
                        clickHandler()
                        note = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                     label = { 
                         Text(
                             stringResource(Res.string.close_reason)
                         ) 
                     }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(denominationCounts(counts), note.takeIf { it.isNotBlank() }) }) { 
                Text(
                    stringResource(Res.string.row_subtitle)
                ) 
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) {
            Text(
                stringResource(Res.string.row_cancel_button)
            )
        } }
    )
}

/**
 * The reopen dialog uses the same counting, difference and note flow as the closing dialog and
 * adds a warning text. The session argument is read only to decide whether the expected amount is
 * printed. Its confirm and dismiss buttons call onConfirm and onDismiss just as in the closing
 * dialog.
 */
@Composable
fun ReconcileAndReopenDialog(
    expected: Money,
    currency: Currency,
    session: TillSession?,
    onDismiss: () -> Unit,
    onConfirm: (Map<String, Int>, String?) -> Unit
) {
    val counts = rememberDenominationsState(currency)
    val counted = rememberDenominationsTotal(counts)
    // The difference is computed against expected even when session is null and the expected line
    // is hidden, so the user sees a difference without the amount it is measured from.
    val diff = counted - expected
    var note by remember { mutableStateOf("") }
    val clickHandler = rememberSessionActivityReporter()

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.detectKeyActivity(clickHandler),
        title = { 
            Text(
                stringResource(Res.string.open_session)
            ) 
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null session hides only this one line; the inputs, totals and note field
                // render either way.
                if (session != null) {
                     Text(
                         stringResource(Res.string.countedLabel) + ": ${MoneyFormatter.format(expected, currency)}"
                     )
                }
                
                SpacedColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DenominationInput(
                        state = counts,
                        currency = currency
                    )
                }
                
                 Text(
                     stringResource(Res.string.total_difference) + ": ${MoneyFormatter.format(counted, currency)}",
                     style = MaterialTheme.typography.titleMedium
                 )
                Text(
                    text = stringResource(Res.string.difference_total) + ": ${MoneyFormatter.format(diff, currency)}",
                    color = if (diff.isZero()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = {
                        // Editing the note notifies the click handler as well
                        clickHandler()
                        note = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { 
                        Text(
                            stringResource(Res.string.close_reason)
                        ) 
                    }
                )
                // The warning sits last, under the note field, in the smaller bodySmall type.
                Text(
                    text = stringResource(Res.string.open_reopen_warning),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(denominationCounts(counts), note.takeIf { it.isNotBlank() }) }) { 
                // Confirm sends the counts and the note, with blank notes turned into null,
                // exactly as the closing dialog does. The dialog itself does no reconciling or
                // reopening; onConfirm receives the data and acts on it.
                Text(
                    stringResource(Res.string.row_dismiss)
                ) 
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { 
            Text(
                stringResource(Res.string.row_close)
            ) 
        } }
    )
}
