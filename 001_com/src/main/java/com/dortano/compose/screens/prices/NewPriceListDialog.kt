/*
 * Shows a dialog that asks for a new price list name and fills the field with a name from a string
 * resource. A LaunchedEffect in the name field watches the field's text and passes each value to
 * NameValidationCollector. The collector writes to two saveable states held by the dialog: an
 * error flag and the message to show. The flag disables the confirm button and marks the field as
 * in error, and the message appears as supporting text. Confirming passes the trimmed text to
 * onCreate and does nothing else.
 */
package com.dortano.compose.screens.prices

import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

import com.dortano.compose.components.CancelButton
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.newPriceListInitialName
import com.dortano.compose.generated.resources.priceListNameDuplicateError
import com.dortano.compose.generated.resources.priceListNameEmptyError
import com.dortano.compose.session.ui.ReportTypingActivity
import com.dortano.compose.session.ui.detectKeyActivity
import com.dortano.compose.session.ui.rememberSessionActivityReporter

import org.jetbrains.compose.resources.stringResource

import kotlinx.coroutines.flow.collectLatest

@Composable
fun NewPriceListDialog(
    existingNames: List<String>,
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit
) {
    val nameTextState = rememberTextFieldState(stringResource(Res.string.newPriceListInitialName))
    // rememberSaveable keeps the flag and its message when the dialog is recreated, until the
    // restarted effect checks the text again.
    val errorShown = rememberSaveable { rememberErrorState() }
    val nameText = rememberSaveable { rememberNameState() }
    val tapAction = rememberSessionActivityReporter()
    ReportTypingActivity(nameTextState)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ConfirmButton(onCreate, nameTextState, errorShown.value)
        },
        modifier = Modifier.detectKeyActivity(tapAction),
        dismissButton = {
            DismissButton(onDismiss)
        },
        title = NewPriceListDialogComposables.titleLambda,
        text = {
            NameFieldContent(
                existingNames = existingNames,
                nameTextState = nameTextState,
                nameText = nameText,
                errorShown = errorShown
            )
        }
    )
}

private fun rememberErrorState() = mutableStateOf(false)
private fun rememberNameState() = mutableStateOf("")

private fun submitName(
    onCreate: (String) -> Unit,
    nameTextState: TextFieldState
) {
    // This trims the same way the validator does before comparing, so "  Retail " reaches onCreate
    // as "Retail".
    onCreate(nameTextState.text.trim().toString())
}

@Composable
private fun ConfirmButton(
    onCreate: (String) -> Unit,
    nameTextState: TextFieldState,
    errorShown: Boolean
) {
    // The flag starts as false, so the button is enabled until the effect's first check of the
    // prefilled name says otherwise.
    TextButton(
        onClick = { submitName(onCreate, nameTextState) },
        enabled = !errorShown,
        content = NewPriceListDialogComposables.rowScopeLambda
    )
}

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    CancelButton(onDismiss)
}

@Composable
private fun ErrorMessage(
    errorShown: Boolean,
    nameText: String
) {
    // When there is no error this shows nothing, so an old message still held in nameText after
    // the name becomes valid stays hidden.
    if (errorShown) Text(
        text = nameText,
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
private fun NameFieldContent(
    existingNames: List<String>,
    nameTextState: TextFieldState,
    nameText: MutableState<String>,
    errorShown: MutableState<Boolean>
) {
    // These strings are resolved during composition because stringResource is composable and
    // cannot be called inside the effect's coroutine.
    val existingName = stringResource(Res.string.priceListNameEmptyError)
    val duplicateMessage = stringResource(Res.string.priceListNameDuplicateError)
    // The effect is keyed only on existingNames. A new list cancels the running collection and
    // starts a new validator, but a change in the two strings alone does not restart it.
    LaunchedEffect(existingNames) {
        val validator = NameValidationCollector(
            existingName = existingName,
            existingNames = existingNames,
            duplicateMessage = duplicateMessage,
            nameState = nameText,
            errorState = errorShown
        )
        // snapshotFlow emits the current text first and then each change. collectLatest cancels a
        // validation that is still running when newer text arrives.
        snapshotFlow { nameTextState.text }.collectLatest { text -> validator.validateName(text) }
    }

    OutlinedTextField(
        state = nameTextState,
        label = NewPriceListDialogComposables.labelLambda,
        isError = errorShown.value,
        supportingText = { ErrorMessage(errorShown.value, nameText.value) },
        lineLimits = TextFieldLineLimits.SingleLine

    )
}
