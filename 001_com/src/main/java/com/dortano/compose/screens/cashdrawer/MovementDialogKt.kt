/*
 * Renders an Android Compose dialog for entering a till movement amount and an optional note.
 * MovementDialog owns both text states and hands them to the child composables. Every edit goes
 * through onAmountChanged or onNoteChanged, which first report session activity and then write the
 * state. That write triggers recomposition, which re-parses the amount. The parsed amount drives
 * both the field's error flag and whether the confirm button is enabled. Confirming goes through
 * confirmMovement, which passes the amount and note to the caller.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cash_movement_amount
import com.dortano.compose.generated.resources.cash_movement_banked
import com.dortano.compose.generated.resources.cash_movement_paid_in
import com.dortano.compose.generated.resources.cash_movement_payout
import com.dortano.compose.generated.resources.common_cancel
import com.dortano.compose.generated.resources.common_note_optional
import com.dortano.compose.generated.resources.common_save_enabled
import com.dortano.compose.session.ui.detectKeyActivity
import com.dortano.compose.session.ui.rememberSessionActivityReporter
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.model.till.TillMovementType
import io.fluidsonic.currency.Currency
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog that captures a till-movement amount (and optional note) and hands it back to the caller
 * via [onConfirm] once the user taps the confirm button, which is only enabled for a positive [Money] value.
 */
@Composable
fun MovementDialog(
    type: TillMovementType,
    currency: Currency,
    onDismiss: () -> Unit,
    onConfirm: (Money, String?) -> Unit
) {
    // Remembered so typed text survives recomposition, but it is lost once the dialog leaves
    // composition, so reopening starts empty.
    val amountTextState = remember { mutableStateOf("") }
    val noteTextState = remember { mutableStateOf("") }

    // Re-parsed on every recomposition, so the amount always matches the current text, and it is
    // null whenever the text does not parse.
    val amount = MoneyFormatter.parseOrNull(amountTextState.value)
    // The same reporter is invoked by field edits and wired into the key-activity modifier.
    val clickableHelper = rememberSessionActivityReporter()
    val modifier = Modifier.detectKeyActivity(clickableHelper)
    // Arguments are positional in Material3 order: dismiss request, confirm button, modifier,
    // dismiss button, icon (none), title, text.
    AlertDialog(
        onDismiss,
        {
                ConfirmButton(
                    amount,
                    onConfirm,
                    noteTextState
                )
        },
        modifier,
        {
                DismissButton(onDismiss)
        },
        null,
        {
                MovementTypeLabel(type)
        },
        {
                MovementFields(
                    amount,
                    clickableHelper,
                    amountTextState,
                    noteTextState
                )
        }
    )
}

@Composable
private fun MovementTypeLabel(type: TillMovementType) {
    Text(
        text = when (type) {
            TillMovementType.PAYOUT -> stringResource(Res.string.cash_movement_payout)
            // Every other movement type, not just paid-in, falls through to the paid-in label.
            TillMovementType.BANK_LOAD -> stringResource(Res.string.cash_movement_banked)
            else -> stringResource(Res.string.cash_movement_paid_in)
        }
    )
}

@Composable
private fun MovementFields(
    amount: Money?,
    onChanged: () -> Unit,
    amountTextState: MutableState<String>,
    noteTextState: MutableState<String>
) {

    Column(
       modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The change lambda is remembered with onChanged as its key, so it is rebuilt only when
        // the reporter changes. The captured state holder is itself remembered and stays the same.
        OutlinedTextField(
            value = amountTextState.value,
            onValueChange = remember(onChanged) {
                {
                    onAmountChanged(
                        onChanged,
                        amountTextState,
                        it
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    text = stringResource(Res.string.cash_movement_amount)
                )
            },
            // Non-empty input that does not parse to an amount is flagged as an error
            isError = amountTextState.value.isNotEmpty() && amount == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        OutlinedTextField(
            value = noteTextState.value,
            onValueChange = remember(onChanged) {
                {
                    onNoteChanged(
                        onChanged,
                        noteTextState,
                        it
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    text = stringResource(Res.string.common_note_optional)
                )
            }
        )
    }
}

@Composable
private fun ConfirmButton(
    amount: Money?,
    onConfirm: (Money, String?) -> Unit,
    noteTextState: MutableState<String>
) {
    // The click lambda is keyed on amount so it always confirms the latest parsed value. The note
    // is read at click time, so it does not need to be a key. Input "0" parses to zero and leaves
    // the button disabled; "abc" parses to null, which also disables it.
    TextButton(
        remember(onConfirm, amount) { { confirmMovement(onConfirm, amount, noteTextState) } },
        enabled = amount != null && amount > Money.zero(),
        content = {
            Text(
                text = stringResource(Res.string.common_save_enabled)
            )
        }
    )
}

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    TextButton(
        onDismiss,
        content = {
            Text(
                text = stringResource(Res.string.common_cancel)
            )
        }
    )
}

private fun onAmountChanged(
    onChanged: () -> Unit,
    amountTextState: MutableState<String>,
    value: String
) {
    // Activity is reported before the state write, so every keystroke counts, even one that leaves
    // the text unchanged.
    onChanged.invoke()
    amountTextState.value = value
}

private fun onNoteChanged(
    onChanged: () -> Unit,
    noteTextState: MutableState<String>,
    value: String
) {
    onChanged.invoke()
    noteTextState.value = value
}

/**
 * Runs only from the confirm button, and that button is enabled only for a positive non-null
 * amount.
 */
private fun confirmMovement(
    onConfirm: (Money, String?) -> Unit,
    amount: Money?,
    noteTextState: MutableState<String>
) {
    // The note is read at click time, not at composition, so the latest text is always used.
    val n = noteTextState.value
    // A blank note is reported as no note
    val note = n.takeIf { it.isNotBlank() }
    // The non-null assertion depends on the button's enabled check. Calling this with a null
    // amount would throw NullPointerException.
    onConfirm.invoke(amount!!, note)
}
