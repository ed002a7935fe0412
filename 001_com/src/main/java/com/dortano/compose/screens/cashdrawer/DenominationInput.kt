/*
 * Tracks how many of each cash denomination a till holds for one currency, in a snapshot map keyed
 * by denomination label. rememberDenominationsState builds the map with every label at zero.
 * DenominationInput draws one row per label and writes edits back into the map, calling the
 * session activity reporter before each write. A row's count is changed either by typing it or by
 * adding a number through a dialog. denominationCounts copies the map and
 * rememberDenominationsTotal totals it, so both reflect every edit.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.ConfirmButton
import com.dortano.compose.session.ui.detectKeyActivity
import com.dortano.compose.components.CancelButton
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.model.till.TillDenominations

import io.fluidsonic.currency.Currency
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.add_stacks
import org.jetbrains.compose.resources.stringResource
import androidx.compose.material3.TextButton

/**
 * Creates the count map for [currency]: one entry per [TillDenominations]
 * label, each starting at zero.
 */
@Composable
fun rememberDenominationsState(currency: Currency): SnapshotStateMap<String, Int> =
    remember(currency) {
        // Because the map is remembered with currency as its key, switching currency builds a
        // fresh all-zero map and drops the counts entered so far.
        mutableStateMapOf<String, Int>().apply {
            TillDenominations.denominationsOf(currency).forEach { put(it, 0) }
        }
    }

/**
 * Renders a column of count rows for currency and edits state in place. A label that state lacks
 * shows as 0 and gains an entry on its first edit. Map entries whose labels are not in this
 * currency's list get no row, but they stay in the map and still count toward the total.
 */
@Composable
fun DenominationInput(
    state: SnapshotStateMap<String, Int>,
    currency: Currency,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Invoked before every count change of any row.
    val click = com.dortano.compose.session.ui.rememberSessionActivityReporter()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Rows follow the order that TillDenominations.denominationsOf returns.
        TillDenominations.denominationsOf(currency).forEach { denomLabel ->
            val minor = Money.parse(denomLabel)
            // The raw label is parsed into Money so that it is displayed with this currency's
            // formatting.
            val displayLabel = MoneyFormatter.format(minor, currency)
            val value = state.getOrElse(denomLabel) { 0 }
            // Remembering the callback per row keeps the same lambda across recompositions until
            // the reporter, the map or the label changes.
            val onValueChange = remember(click, state, denomLabel) {
                { newValue: Int ->
                    click()
                    state[denomLabel] = newValue
                }
            }
            DenominationRow(
                label = displayLabel,
                value = value,
                enabled = enabled,
                onValueChange = onValueChange,
            )
        }
    }
}

/**
 * One denomination row. Owns its own add-stack dialog visibility.
 */
@Composable
private fun DenominationRow(
    label: String,
    value: Int,
    enabled: Boolean,
    onValueChange: (Int) -> Unit,
) {
    // Each row keeps its own flag, so only one row's dialog opens from its button.
    var showAddStackDialog by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The fixed width lines up the count fields of all rows.
        Text(text = label, modifier = Modifier.width(96.dp))
        // A zero count shows as an empty field. Text that is not a whole number, such as letters,
        // an empty field or digits beyond Int range, becomes 0. A negative number is raised to 0,
        // so typing "-5" stores 0.
        OutlinedTextField(
            value = if (value == 0) "" else value.toString(),
            onValueChange = { newText -> onValueChange((newText.toIntOrNull() ?: 0).coerceAtLeast(0)) },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // The button is disabled together with the field, so a disabled row cannot open the
        // dialog.
        TextButton(
            onClick = { showAddStackDialog = true },
            enabled = enabled,
        ) {
            com.dortano.compose.screens.cashdrawer.DenominationInputLambdas.iconContent()
            Text(stringResource(Res.string.add_stacks))
        }
    }

    // On confirm, the entered number is added to the row's current count, so 3 plus 2 stores 5,
    // and then the dialog closes.
    if (showAddStackDialog) {
        AddStackDialog(
            onDismiss = { showAddStackDialog = false },
            onConfirm = { stacks -> onValueChange(value + stacks); showAddStackDialog = false },
        )
    }
}

/**
 * Asks for a positive whole number. The Enter key, the keyboard action and the confirm button all
 * go through submit, so each of them applies the same check.
 */
@Composable
private fun AddStackDialog(
    onDismiss: () -> Unit,
    onConfirm: (stacksToAdd: Int) -> Unit,
) {
    val textFieldState = rememberTextFieldState()
    val parsed = textFieldState.text.toString().toIntOrNull()
    // Empty text, "0" and negative numbers all fail this check, which also disables the confirm
    // button.
    val isValid = parsed != null && parsed > 0

    // Click callback for the dialog, also attached to its modifier.
    val dialogClick = com.dortano.compose.session.ui.rememberSessionActivityReporter()

    fun submit() {
        // Invalid input is ignored and the dialog stays open. Closing is left to the caller's
        // onConfirm and onDismiss.
        if (isValid) {
            onConfirm(parsed)
        }
    }

    // Report each change of the quantity text to the dialog's click callback.
    LaunchedEffect(Unit) {
        // snapshotFlow emits the current text when collection starts and then again after each
        // change, so the reporter also fires once when the dialog opens.
        snapshotFlow { textFieldState.text }
            .collect { dialogClick() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.detectKeyActivity(dialogClick),
        title = com.dortano.compose.screens.cashdrawer.DenominationInputLambdas.labelContent,
        text = {
            val focusRequester = remember { FocusRequester() }
            TextField(
                state = textFieldState,
                modifier =
                    Modifier
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent { event ->
                            if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                                // Enter on key down submits without going through the keyboard
                                // action.
                                submit()
                                // Returning true consumes the Enter press so the field does not
                                // process it further.
                                true
                            } else {
                                // Every other key passes on to the field unchanged.
                                false
                            }
                        },
                lineLimits = TextFieldLineLimits.SingleLine,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                onKeyboardAction = KeyboardActionHandler { submit() },
            )
            LaunchedEffect(Unit) { focusRequester.requestFocus() }
        },
        confirmButton = { ConfirmButton(onClick = ::submit, enabled = isValid) },
        dismissButton = { CancelButton(onClick = onDismiss) },
    )
}

/** Plain copy of the counts held in [state]. */
fun denominationCounts(state: SnapshotStateMap<String, Int>): Map<String, Int> =
    state.toMap()

/** Total for the counts in [state]. */
@Composable
fun rememberDenominationsTotal(state: SnapshotStateMap<String, Int>): Money =
    TillDenominations.total(denominationCounts(state))
