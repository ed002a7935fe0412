package com.dortano.compose.screens.packageeditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.dortano.compose.components.CaptureNavigationGuard
import com.dortano.compose.components.EditorComponents
import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.ScaleReadSource
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.grossWeightLabel
import com.dortano.compose.generated.resources.tareWeightLabel
import com.dortano.core.common.AppConfig
import com.dortano.core.model.Picture
import org.jetbrains.compose.resources.stringResource

/**
 * Writes a whole new copy instead of mutating in place, so readers of the state see the change.
 * All other fields keep their values.
 */
private fun MutableState<PackageInputState>.setFlag(value: Boolean) {
    this.value = this.value.copy(photosEnabled = value)
}

@Composable
private fun CameraPanel(
    cameraState: CameraState,
    captureGuard: CaptureNavigationGuard,
    config: AppConfig,
    viewModel: PackageEditorViewModel,
    onPictureAction: (Picture) -> Unit,
    inputState: MutableState<PackageInputState>,
    modifier: Modifier,
) = EditorComponents.PhotoSection(
    modifier,
    cameraState,
    captureGuard,
    inputState.value.categories,
    inputState.value.photosEnabled,
    remember { { enabled: Boolean -> inputState.setFlag(enabled) } },
    remember<suspend (String) -> Unit>(config, cameraState, viewModel) {
        { captureSnapshot(config, cameraState, viewModel, inputState, it) }
    },
    onPictureAction,
)

private fun submitKeyboardValue(
    controller: ScaleReadController,
    state: MutableState<PackageActiveField>,
) {
    // The active field is read when submit is tapped, not when the lambda was made, so the
    // remembered callback still targets the current field after it changes.
    controller.start(ScaleReadSource.Keyboard, state.value)
}

// Label for the field being edited; empty when no field is active.
@Composable
private fun activeFieldDescription(field: PackageActiveField): String = when (field) {
    PackageActiveField.GROSS -> stringResource(Res.string.grossWeightLabel)
    PackageActiveField.TARE -> stringResource(Res.string.tareWeightLabel)
    PackageActiveField.NONE -> ""
}

/**
 * Callbacks are remembered against the objects they capture, so EditorKeyboard gets the same
 * lambda instances across recompositions. The MutableState holders are read through at call time,
 * so they need no key.
 */
@Composable
private fun PackageFieldEditor(
    controller: ScaleReadController,
    viewModel: PackageEditorViewModel,
    captureGuard: CaptureNavigationGuard,
    config: AppConfig,
    cameraState: CameraState,
    onFinished: () -> Unit,
    onDismiss: () -> Unit,
    activeField: MutableState<PackageActiveField>,
    input: MutableState<String>,
    undoStack: SnapshotStateMap<PackageActiveField, String>,
    readings: MutableState<PackageInputState>,
    grossFocus: FocusRequester,
    tareFocus: FocusRequester,
    modifier: Modifier,
) = EditorComponents.EditorKeyboard(
    modifier,
    activeFieldDescription(activeField.value),
    activeField.activeFieldText(input),
    true,
    controller.stateFor(ScaleReadSource.Keyboard),
    remember(controller) { { controller.cancel() } },
    false,
    remember(viewModel) { { key: String -> onKeyTap(activeField, input, undoStack, viewModel, key) } },
    remember(controller) { { submitKeyboardValue(controller, activeField) } },
    remember(viewModel) { { onUndo(undoStack, activeField, input, viewModel) } },
    remember(captureGuard, config, cameraState, viewModel) {
        { onNext(captureGuard, activeField, input, readings, config, cameraState, viewModel, grossFocus, tareFocus) }
    },
    remember(captureGuard, onFinished, config, cameraState, viewModel, onDismiss) {
        { onDone(captureGuard, onFinished, activeField, input, readings, viewModel, onDismiss, config, cameraState) }
    },
)

private fun MutableState<Boolean>.applyFlag(value: Boolean) {
    this.value = value
}

private fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Hands [captureGuard] a block that discards the package, then calls [onDiscarded].
 */
private fun launchInScope(
    captureGuard: CaptureNavigationGuard,
    viewModel: PackageEditorViewModel,
    onDiscarded: () -> Unit,
) {
    captureGuard.afterCameraReset {
        // The discard runs before onDiscarded, and both wait until the guard runs this block after
        // the camera reset.
        viewModel.discardPackage()
        onDiscarded()
    }
}
