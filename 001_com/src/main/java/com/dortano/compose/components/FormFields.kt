/*
 * Wraps Material 3 text fields, a generic dropdown and a date picker in the form's look and
 * keyboard behaviour. The two FormTextField overloads enforce maxLength differently: the
 * state-based one reverts the edit through an input transformation, and the value-based one drops
 * the change before it reaches the caller. DropdownField turns its options into labels and an
 * index for DropdownSelector, and maps the picked index back to an option. DatePickerField moves
 * between LocalDate and the picker's UTC milliseconds with the two private extensions at the end
 * of the file.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.maxLength
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * A form field that takes at most maxLength characters; typing beyond the limit is rejected.
 * A single-line field's keyboard action moves the focus on in focusDirection. An error is shown
 * below the field.
 */
@Composable
fun FormTextField(
    state: TextFieldState,
    label: StringResource,
    maxLength: Int,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    focusDirection: FocusDirection = FocusDirection.Next,
    error: StringResource? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
) {
    // The focus manager is read during composition, because a composition local can't be read
    // inside the keyboard-action callback.
    val focusManager = LocalFocusManager.current
    // InputTransformation.maxLength reverts an edit whose result would exceed the limit. With
    // maxLength 5, typing "f" after "abcde" leaves "abcde", and a paste that would overflow is
    // dropped whole rather than cut.
    OutlinedTextField(
        state = state,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(stringResource(label)) },
        supportingText = error?.let { { Text(stringResource(it)) } },
        isError = error != null,
        inputTransformation = InputTransformation.maxLength(maxLength),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (singleLine) ImeAction.Next else ImeAction.Default,
        ),
        onKeyboardAction = { focusManager.moveFocus(focusDirection) },
        lineLimits = if (singleLine) TextFieldLineLimits.SingleLine else TextFieldLineLimits.Default,
    )
}

/**
 * FormTextField for a value the caller holds: a change longer than maxLength is not passed on.
 */
@Composable
fun FormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: StringResource,
    maxLength: Int,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    focusDirection: FocusDirection = FocusDirection.Next,
    enabled: Boolean = true,
    singleLine: Boolean = true,
) {
    val focusManager = LocalFocusManager.current
    // A change over the limit is ignored entirely: with maxLength 10, a paste that would give 12
    // characters leaves the value unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onValueChange(it) },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(stringResource(label)) },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = if (singleLine) ImeAction.Next else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions { focusManager.moveFocus(focusDirection) },
        singleLine = singleLine,
    )
}

/**
 * A multi-line text field with a plain label and no length limit.
 */
@Composable
fun LabeledTextField(label: String, state: TextFieldState, modifier: Modifier = Modifier) {
    // No lineLimits or transformation is given, so the field uses the default multi-line limits
    // and accepts any length.
    OutlinedTextField(
        state = state,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
    )
}

/**
 * A masked password field whose keyboard key (imeAction) runs onKeyboardAction.
 */
@Composable
fun ActionTextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    label: StringResource? = null,
    maxLength: Int? = null,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Done,
    onKeyboardAction: KeyboardActionHandler? = null,
    trailingIcon: DrawableResource? = null,
) {
    // Without a label the field shows fixed English "Password". A null maxLength passes no
    // transformation, so the length is then unlimited.
    OutlinedSecureTextField(
        state = state,
        modifier = modifier,
        enabled = enabled,
        label = { Text(if (label != null) stringResource(label) else "Password") },
        trailingIcon = trailingIcon?.let { { IconComponent(it, null) } },
        inputTransformation = maxLength?.let { InputTransformation.maxLength(it) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        onKeyboardAction = onKeyboardAction,
    )
}

/**
 * A dropdown of options of any type, each shown by itemLabel; picks go to onSelected. content adds
 * entries below the options.
 */
@Composable
fun <T> DropdownField(
    selected: T?,
    options: List<T>,
    label: String,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    itemLabel: @Composable (T) -> String = { it.toString() },
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // itemLabel is composable, so labels can come from string resources. indexOf uses equals and
    // gives -1 when selected is absent. CommoditySelectorWithAny puts null first in options, so
    // its null selection maps to index 0.
    val labels = options.map { itemLabel(it) }
    // onItemSelected is left empty; the pick reaches the caller only through onIndexSelected, as
    // options[index].
    DropdownSelector(
        selectedIndex = options.indexOf(selected),
        items = labels,
        label = label,
        onItemSelected = {},
        onIndexSelected = { onSelected(options[it]) },
        modifier = modifier,
        enabled = enabled,
        content = content,
    )
}

/**
 * A read-only date field; its button opens a date picker limited to minDate..maxDate.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerField(
    date: LocalDate?,
    onDateSelected: (LocalDate) -> Unit,
    label: StringResource,
    modifier: Modifier = Modifier,
    minDate: LocalDate? = null,
    maxDate: LocalDate? = null,
) {
    var showPicker by remember { mutableStateOf(false) }
    // The field only displays the date, in LocalDate's year-month-day text form, or empty when the
    // date is null. Typing is ignored, so the date changes only through the picker.
    OutlinedTextField(
        value = date?.toString() ?: "",
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        modifier = modifier,
        label = { Text(stringResource(label)) },
        trailingIcon = {
            IconButton(onClick = { showPicker = true }) {
                Icon(Icons.Default.DateRange, contentDescription = null)
            }
        },
    )
    if (showPicker) {
        // The picker state is remembered inside the if, so it is discarded on close. Each opening
        // starts again from the current date and bounds.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = date?.toEpochMillis(),
            selectableDates = object : SelectableDates {
                // The picker asks about each day as UTC midnight milliseconds, which are read back
                // in UTC so the day is the same. Both bounds are inclusive, and a null bound
                // leaves that side open.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    val day = utcTimeMillis.toLocalDate()
                    return (minDate == null || day >= minDate) && (maxDate == null || day <= maxDate)
                }
            },
        )
        // Confirm closes the picker first, then reports the selected day if there is one. With no
        // selection it only closes.
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                ConfirmButton(onClick = {
                    showPicker = false
                    state.selectedDateMillis?.let { onDateSelected(it.toLocalDate()) }
                })
            },
            dismissButton = { CancelButton(onClick = { showPicker = false }) },
        ) {
            DatePicker(state)
        }
    }
}

// The picker counts days in UTC milliseconds.
private fun LocalDate.toEpochMillis() = atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()

/**
 * This is the inverse of toEpochMillis, and both use UTC, so a LocalDate survives the round trip
 * unchanged whatever the system's time zone is.
 */
private fun Long.toLocalDate() = Instant.fromEpochMilliseconds(this).toLocalDateTime(TimeZone.UTC).date
