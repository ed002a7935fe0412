package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import co.touchlab.kermit.Logger
import com.dortano.compose.components.CaptureNavigationGuard
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.components.camera.showCameraError
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.dateLabel
import com.dortano.core.common.AppConfig
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.util.FormatStyle
import com.dortano.core.data.storage.FileStorage
import com.dortano.core.model.Shipment
import org.jetbrains.compose.resources.stringResource

/*
 * Package editor screen helpers: keypad input and undo, field focus movement,
 * camera photo saving, done handling, and small composable labels and menus.
 */

/**
 * Writes [value] into the active field. Unless [fromUndo] is set, the field's previous
 * value is pushed onto its undo history first.
 */
private fun pushInput(
    inputHistory: SnapshotStateMap<PackageActiveField, List<String>>,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<InputValue>,
    viewModel: EditorViewModel,
    value: String,
    fromUndo: Boolean = false
) {
    // The field's current value is recorded before it is overwritten, so undo can restore it. Undo
    // passes fromUndo so that restoring a value does not push it back onto the history it was just
    // taken from.
    if (!fromUndo) {
        when (getActiveField(activeField)) {
            PackageActiveField.GROSS -> getInputValue(editorState).gross
            PackageActiveField.TARE -> getInputValue(editorState).tare
            // With no active field there is nothing to record, so the history is left as is.
            PackageActiveField.NONE -> null
        }?.let {
            val key = getActiveField(activeField)
            val entries = inputHistory[getActiveField(activeField)] ?: emptyList()
            inputHistory[key] = entries + it
        }
    }
    val inputValue: InputValue = when (getActiveField(activeField)) {
        PackageActiveField.GROSS -> getInputValue(editorState).copy(gross = value)
        PackageActiveField.TARE -> getInputValue(editorState).copy(tare = value)
        // With no active field the weight readings stay unchanged, but the view model is still
        // given the value below.
        PackageActiveField.NONE -> getInputValue(editorState)
    }
    setWeightReadings(editorState, inputValue)
    updateFieldValue(viewModel, activeField, value)
}

private fun requestFieldFocus(
    grossRequester: FocusRequester,
    tareRequester: FocusRequester,
    field: PackageActiveField
) {
    val focusRequester = focusRequesterForField(grossRequester, tareRequester, field)
    focusRequester?.requestFocus()
}

private fun getEditableFields(): List<PackageActiveField> =
    listOf(PackageActiveField.GROSS, PackageActiveField.TARE)

private fun handleKey(
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<InputValue>,
    inputHistory: SnapshotStateMap<PackageActiveField, List<String>>,
    record: EditorViewModel,
    value: String
) {
    val text = currentFieldText(activeField, editorState)
    // "\b" deletes the last character, "C" clears the field
    val modifiedText = when (value) {
        "\b" -> if (text.isNotEmpty()) text.dropLast(1) else ""
        "." -> if (text.contains(".")) text else "$text."
        "C" -> ""
        else -> text + value
    }
    // An invalid result is dropped whole: the field keeps its text and no history entry is added.
    if (!isValidFieldInput(getActiveField(activeField), modifiedText)) {
        return
    }
    pushInput(inputHistory, activeField, editorState, record, modifiedText, false)
}

private suspend fun savePicture(
    appConfig: AppConfig,
    cameraState: CameraState,
    record: EditorViewModel,
    editorState: MutableState<InputValue>,
    description: String?
) {
    val photoPath = FileStorage.newPhotoPath(appConfig)
    val error = cameraState.saveTo(photoPath)
    if (error == null) {
        // Without a description the photo is numbered after the ones already attached; with two
        // photos the new one is named "3".
        val fileName = description ?: (getInputValue(editorState).photos.size + 1).toString()
        record.attachFile(photoPath, fileName)
    } else {
        // On a failed save nothing is attached and the error goes to the view model.
        showCameraError(error, record::onError)
    }
}

private fun undoInput(
    inputHistory: SnapshotStateMap<PackageActiveField, List<String>>,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<InputValue>,
    record: EditorViewModel
) {
    val textField3 = getActiveField(activeField)
    val value = inputHistory[textField3]
    if (value == null) {
        return
    }
    val previousValue = value.lastOrNull()
    if (previousValue == null) {
        return
    }
    // The entry is popped before restoring, so repeated undos walk back one value at a time until
    // the history is empty.
    inputHistory[getActiveField(activeField)] = value.dropLast(1)

    pushInput(inputHistory, activeField, editorState, record, previousValue, true)
}

private fun advanceField(
    captureGuard: CaptureNavigationGuard,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<InputValue>,
    captureEnabled: MutableState<Boolean>,
    appConfig: AppConfig,
    cameraState: CameraState,
    record: EditorViewModel,
    focusRequester: FocusRequester,
    tareRequester: FocusRequester
) {
    if (getActiveField(activeField) == PackageActiveField.GROSS) {
        val isGrossFull = getInputValue(editorState).isGrossFull()
        // A photo is taken automatically once gross is full while tare is still open and capture
        // is available; it is started through the guard.
        if (isGrossFull && !getInputValue(editorState).isTareFull() && isCaptureAvailable(captureEnabled)) {
            captureGuard.runIfIdle {
                savePicture(appConfig, cameraState, record, editorState, null)
            }
        }
    }

    val list = getEditableFields()
    val activeIndex = list.indexOf(getActiveField(activeField))

    // Moving past the last field, or from NONE (index -1), wraps back to GROSS. With TARE active
    // the next field is GROSS.
    val nextField = if (activeIndex != -1 && activeIndex < list.size - 1) {
        list.get(activeIndex + 1)
    } else {
        PackageActiveField.GROSS
    }

    requestFieldFocus(focusRequester, tareRequester, nextField)
}

private fun goToPreviousField(
    activeField: MutableState<PackageActiveField>,
    focusRequester: FocusRequester,
    tareRequester: FocusRequester
) {
    val list = getEditableFields()
    val i = list.indexOf(getActiveField(activeField))
    // From GROSS (index 0) or NONE (index -1) focus does not move.
    if (i > 0) {
        requestFieldFocus(focusRequester, tareRequester, list.get(i - 1))
    }
}

private fun onDone(
    captureGuard: CaptureNavigationGuard,
    onManualCapture: () -> Unit,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<InputValue>,
    captureEnabled: MutableState<Boolean>,
    record: EditorViewModel,
    onFinished: () -> Unit,
    appConfig: AppConfig,
    cameraState: CameraState
) {
    // Done is refused while a capture is running, so the screen cannot finish in the middle of
    // saving a photo.
    if (captureGuard.isCameraBusy()) {
        Logger.w { "Blocked done while camera capture is in progress" }
        return
    }
    if (getActiveField(activeField) == PackageActiveField.GROSS) {
        val isGrossFull = getInputValue(editorState).isGrossFull()
        // When gross is full and tare is open but capture is unavailable, the manual capture path
        // takes over and the screen does not finish here.
        if (isGrossFull && !getInputValue(editorState).isTareFull() && !isCaptureAvailable(captureEnabled)) {
            onManualCapture()
            return
        }
    }
    // The photo is saved before the done handling, so it is attached before the view model is told
    // and the screen finishes.
    captureGuard.runTracked {
        if (getActiveField(activeField) == PackageActiveField.GROSS) {
            val isGrossFull2 = getInputValue(editorState).isGrossFull()
            if (isGrossFull2 && !getInputValue(editorState).isTareFull()) {
                savePicture(appConfig, cameraState, record, editorState, null)
            }
        }
        record.onDoneClicked()
        onFinished()
    }
}

private fun getInputListener(
    state: State<(PackageActiveField, String) -> Unit>
): (PackageActiveField, String) -> Unit = state.value

private fun onFieldValueChanged(
    captureGuard: CaptureNavigationGuard,
    inputHistory: SnapshotStateMap<PackageActiveField, List<String>>,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<InputValue>,
    record: EditorViewModel,
    captureEnabled: MutableState<Boolean>,
    appConfig: AppConfig,
    cameraState: CameraState,
    field: PackageActiveField,
    value: String
) {
    // The value is written first so the fullness check below sees the new gross reading.
    pushInput(inputHistory, activeField, editorState, record, value, false)
    if (field == PackageActiveField.GROSS) {
        val isGrossFull = getInputValue(editorState).isGrossFull()
        if (isGrossFull && !getInputValue(editorState).isTareFull() && isCaptureAvailable(captureEnabled)) {
            captureGuard.runIfIdle {
                savePicture(appConfig, cameraState, record, editorState, null)
            }
        }
    }
}

private fun isCaptureAvailable(state: State<Boolean>): Boolean = getFlagSeven(state)

private fun currentActiveField(state: MutableState<PackageActiveField>): PackageActiveField =
    getActiveField(state)

private fun notifyFieldChanged(
    state: State<(PackageActiveField, String) -> Unit>,
    value: PackageActiveField,
    s: String
) {
    getInputListener(state).invoke(value, s)
}

@Composable
private fun DateLabel(packageState: State<Shipment?>) {
    val shipment = getPackageState(packageState)
    val time = shipment?.createdAt
    // Shows "--" when there is no shipment or it has no timestamp.
    val formatted = time?.let { DateFormatter.format(it, FormatStyle.SHORT) } ?: "--"
    Text(text = stringResource(Res.string.dateLabel, formatted), maxLines = 1)
}

private fun onCancelClick(viewModel: EditorViewModel) {
    viewModel.cancel()
}

private fun hideKeypadOnGross(state: MutableState<Boolean>) {
    setFlagFour(state, true)
}

private fun hideKeypadOnTare(state: MutableState<Boolean>) {
    setFlagFour(state, true)
}

private fun onResetClick(viewModel: EditorViewModel) {
    viewModel.reset()
}

private fun showDialog(state: MutableState<Boolean>) {
    setFlagOne(state, true)
}

private fun hideDialog(state: MutableState<Boolean>) {
    setFlagOne(state, false)
}

private fun switchToDialog(state: MutableState<Boolean>, value: MutableState<Boolean>) {
    // The first flag is cleared before the second is set, so the two dialogs are never both open.
    setFlagOne(state, false)
    setFlagTwo(value, true)
}

@Composable
private fun ColumnScope.MenuItem(
    value: MutableState<Boolean>,
    state: MutableState<Boolean>
) {
    val itemText = PackageEditorIcons.menuItemText
    // The click lambda is remembered, so it keeps the two states it captured on first composition.
    val onClick = remember { { switchToDialog(value, state) } }
    DropdownMenuItem(
        text = itemText,
        onClick = onClick,
        leadingIcon = PackageEditorIcons.menuItemIcon,
    )
}
