/*
 * Shows a dialog that adds or edits one price variable and hands the edited form back through a
 * callback. Each recomposition rebuilds a PriceVariableForm from the three text field states, and
 * that form drives the error messages, the Save button's enabled state and the keyboard submit
 * action. A focus requester is attached to the first editable field so that field gains focus when
 * the dialog opens. A private input transformation uppercases the Name field's ASCII letters as
 * they are typed.
 */
package com.dortano.compose.screens.pricevariables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.price_variable_description_label
import com.dortano.compose.generated.resources.price_variable_dialog_title
import com.dortano.compose.generated.resources.price_variable_error_name_invalid
import com.dortano.compose.generated.resources.price_variable_error_name_taken
import com.dortano.compose.generated.resources.price_variable_error_value_invalid
import com.dortano.compose.generated.resources.price_variable_name_label
import com.dortano.compose.generated.resources.price_variable_value_label
import com.dortano.compose.components.ConfirmButton
import com.dortano.compose.components.CancelButton
import com.dortano.compose.session.ui.ReportTypingActivity
import com.dortano.compose.session.ui.clearFocusOnTap
import com.dortano.compose.session.ui.rememberClearFocus
import org.jetbrains.compose.resources.stringResource

/**
 * Add / edit dialog for a single price variable.
 *
 * Three fields:
 * - **Name** — uppercased as it is typed; must be valid and not already
 *   taken in [existingNames]. Editable only while the variable is new.
 * - **Value** — must parse as a value.
 * - **Description** — free text; the keyboard "Done" action submits the dialog.
 *
 * Save is enabled iff [PriceVariableForm.isValid] returns true against
 * [existingNames] and we're not currently saving.
 */
@Composable
fun PriceVariableEditDialog(
    form: PriceVariableForm,
    existingNames: List<String>,
    isSaving: Boolean,
    onSave: (PriceVariableForm) -> Unit,
    onDismiss: () -> Unit,
) {
    // `clearFocusOnTap()` lets a tap on the dialog surface blur the focused field.
    val nameField = rememberTextFieldState(form.name)
    // Like the name field, these states take their initial text from form only on first
    // composition, so a different form passed in later does not reset what the user has typed.
    val valueField = rememberTextFieldState(form.value)
    val descriptionField = rememberTextFieldState(form.description)
    // All three field states are passed so typing in any of them is reported.
    ReportTypingActivity(nameField, valueField, descriptionField)
    // This value is created once here and handed to clearFocusOnTap on the dialog's modifier
    // below.
    val clearFocus = rememberClearFocus()
    // Reading each field's text here makes every keystroke recompose the dialog, so validation
    // always sees the live text. isNew is copied from the incoming form because the fields cannot
    // change it.
    val current = PriceVariableForm(
        name = nameField.text.toString(),
        value = valueField.text.toString(),
        description = descriptionField.text.toString(),
        isNew = form.isNew,
    )
    // A null result means the name has no problem. The when below handles both non-null cases,
    // Invalid and Taken.
    val problem = current.validate(existingNames)
    // Name problems are only shown once something has been typed.
    val nameProblem = if (nameField.text.isNotEmpty()) problem else null
    // A blank value is not flagged, so an empty field shows no error. Text such as "abc" is
    // flagged only if toPriceVariableValue returns null for it.
    val valueParse = valueField.text.isNotBlank() && current.toPriceVariableValue() == null
    // isValid is checked separately from the name and value flags above, so Save can stay disabled
    // even when no error text is showing.
    val canSave = current.isValid(existingNames) && !isSaving
    // Both the confirm button and the description field's Done action go through this guard.
    // Pressing Done while the form is invalid or saving therefore does nothing.
    val trySave = { if (canSave) onSave(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.price_variable_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one field gets this requester: the name field for a new variable,
                // otherwise the value field, because the name field is disabled when editing.
                val requester = remember { FocusRequester() }
                OutlinedTextField(
                    state = nameField,
                    enabled = form.isNew, // The name can only be set while the variable is new.
                    label = { Text(stringResource(Res.string.price_variable_name_label)) },
                    supportingText = {
                        when (nameProblem) {
                            NameProblem.Invalid -> Text(stringResource(Res.string.price_variable_error_name_invalid))
                            NameProblem.Taken -> Text(stringResource(Res.string.price_variable_error_name_taken))
                            null -> {}
                        }
                    },
                    isError = nameProblem != null,
                    inputTransformation = UppercaseInputTransformation,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                        autoCorrectEnabled = false,
                    ),
                    lineLimits = TextFieldLineLimits.SingleLine,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (form.isNew) Modifier.focusRequester(requester) else Modifier),
                )
                OutlinedTextField(
                    state = valueField,
                    label = { Text(stringResource(Res.string.price_variable_value_label)) },
                    supportingText = {
                        if (valueParse) Text(stringResource(Res.string.price_variable_error_value_invalid))
                    },
                    isError = valueParse,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                    ),
                    lineLimits = TextFieldLineLimits.SingleLine,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (form.isNew.not()) Modifier.focusRequester(requester) else Modifier),
                )
                OutlinedTextField(
                    state = descriptionField,
                    label = { Text(stringResource(Res.string.price_variable_description_label)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    lineLimits = TextFieldLineLimits.SingleLine,
                    onKeyboardAction = KeyboardActionHandler { trySave() },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The Unit key runs this only once, when the dialog enters composition, so focus
                // is not pulled back on later recompositions.
                LaunchedEffect(Unit) { requester.requestFocus() }
            }
        },
        confirmButton = { ConfirmButton(trySave, enabled = canSave) },
        dismissButton = { CancelButton(onDismiss) },
        modifier = Modifier.clearFocusOnTap(clearFocus),
    )
}

/**
 * Forces the Name field to be ASCII uppercase as the user types.
 */
private val UppercaseInputTransformation = InputTransformation {
    // Each replacement swaps one character for one character. The buffer length never changes, so
    // the indices in the loop stay valid.
    val chars = asCharSequence()
    for (i in 0 until length) {
        val ch = chars[i]
        // Only ASCII 'a' to 'z' are changed. Digits, underscores and non-ASCII letters such as 'é'
        // are left as typed, so "ab_1" becomes "AB_1".
        if (ch !in 'a'..'z') continue
        replace(i, i + 1, ch.uppercaseChar().toString())
    }
}
