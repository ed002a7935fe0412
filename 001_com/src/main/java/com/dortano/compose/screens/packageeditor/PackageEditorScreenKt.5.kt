package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.dortano.compose.components.CaptureNavigationGuard
import com.dortano.compose.components.CommodityPickerSheet
import com.dortano.compose.components.EditorComponents
import com.dortano.compose.components.EditorScaffold
import com.dortano.compose.components.NotesBottomSheet
import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.camera.CameraMode
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.screens.scale.ScaleViewModel
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.camera.CameraResult
import com.dortano.core.common.AppConfig
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.Picture
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentPackage
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.string_default_entry

private fun getCategoryList(state: State<List<Category>>): List<Category> {
    return state.value
}
private fun getCommodityList(state: State<List<Commodity>>): List<Commodity> {
    return state.value
}
private fun getPackageState(state: State<ShipmentPackage?>): ShipmentPackage? {
    return state.value
}
private fun getShipmentList(state: State<List<Shipment>>): List<Shipment> {
    return state.value
}
private fun getWeightReadings(state: MutableState<PackageInputState>): PackageInputState {
    return state.value
}
private fun applyFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun assignFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}
private fun getFlagFive(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun getFlagFour(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun getFlagThree(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun getFlagTwo(state: MutableState<Boolean>): Boolean {
    return state.value
}
/**
 * Runs in viewModelScope, so the action can keep running after this composable leaves the
 * composition. The action is wrapped in the guard's runSuspend.
 */
private fun launchInScope(guard: CaptureNavigationGuard, viewModel: PackageEditorViewModel, function1: () -> Unit) {
    viewModel.viewModelScope.launch {
        guard.runSuspend(function1)
    }
}
private fun setFlagFive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setFlagFour(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setFlagThree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setWeightReadings(state: MutableState<PackageInputState>, value: PackageInputState) {
    state.value = value
}
@Composable
private fun CameraPanel(cameraState: CameraState, guard: CaptureNavigationGuard, config: AppConfig, viewModel: PackageEditorViewModel, onPhotoTaken: (Picture) -> Unit, weightReadings: MutableState<PackageInputState>, modifier: Modifier) {
    EditorComponents.CameraContent(
            guard,
            config,
            cameraState,
            modifier,
             { compress ->
                viewModel.capturePhoto(compress) { result ->
                    when (result) {
                        is CameraResult.CapturedPicture -> {
                            // The typed values are read when the capture result arrives, not when
                            // capture started. The picture is then stored together with them in
                            // one update.
                            val resolved = getWeightReadings(weightReadings).toPackageInput()
                            viewModel.update(
                                id=resolved.id,
                                weightGross=resolved.weightGross,
                                weightTare=resolved.weightTare,
                                categoryId=resolved.categoryId,
                                status=resolved.status,
                                picture=result.picture,
                                shipmentId_=resolved.shipmentId,
                                commodityId=resolved.commodityId,
                                price=resolved.price,
                                unit=resolved.reference,
                                cost=resolved.cost,
                                reference=resolved.weightUnit,
                                labelId=resolved.labelId)
                            // The callback runs only for a captured picture. A cancelled capture
                            // changes nothing.
                            onPhotoTaken(result.picture)
                        }
                        CameraResult.Cancelled -> Unit
                    }
                }
            })
}
@Composable
private fun PackageEditorContent(viewModel: PackageEditorViewModel, guard: CaptureNavigationGuard, scaleReader: ScaleReadController, config: AppConfig, cameraState: CameraState, packageState: State<ShipmentPackage?>, categories: State<List<Category>>, commodities: State<List<Commodity>>, shipments: State<List<Shipment>>, selectedCommodity: Commodity?, selectedCategory: Category?, onSubmit: () -> Unit, onCancel: () -> Unit, deleteDialogVisible: MutableState<Boolean>, listDialogVisible: MutableState<Boolean>, shipmentDialogVisible: MutableState<Boolean>, keypadVisible: MutableState<Boolean>, weightReadings: MutableState<PackageInputState>, activeFieldState: MutableState<PackageActiveField>, selections: SnapshotStateMap<PackageActiveField, String>, notesVisible: MutableState<Boolean>, grossFocus: FocusRequester, tareFocus: FocusRequester, onPhotoTaken: (Picture) -> Unit, onDelete: () -> Unit) {
    // Hardware keyboard input for the active field
    val keyEventModifier = Modifier.onKeyEvent { keyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false

        // Returning true consumes the key. Unlisted keys return false so other handlers still
        // receive them.
        when (keyEvent.key) {
            Key.Zero,  Key.NumPad0 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "0"); true }
            Key.One,   Key.NumPad1 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "1"); true }
            Key.Two,   Key.NumPad2 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "2"); true }
            Key.Three, Key.NumPad3 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "3"); true }
            Key.Four,  Key.NumPad4 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "4"); true }
            Key.Five,  Key.NumPad5 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "5"); true }
            Key.Six,   Key.NumPad6 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "6"); true }
            Key.Seven, Key.NumPad7 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "7"); true }
            Key.Eight, Key.NumPad8 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "8"); true }
            Key.Nine,  Key.NumPad9 -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "9"); true }
            Key.Period, Key.NumPadDot -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "."); true }
            // "\b" is treated as a backspace by applyShipmentSelection
            Key.Backspace -> { applyShipmentSelection(activeFieldState, weightReadings, selections, viewModel, "\b"); true }
            Key.Enter, Key.NumPadEnter -> {
                // Enter submits through the guard in viewModelScope. The other arguments are
                // accepted but not used there.
                bindPackageEditorActions(guard, onSubmit, activeFieldState, weightReadings, keypadVisible, viewModel, onCancel, config, cameraState)
                true
            }
            Key.Tab -> {
                // Shift+Tab and Tab both end in moveEditorFocus, so either direction toggles
                // between the same two fields.
                if (keyEvent.isShiftPressed) moveEditorFocus(activeFieldState, grossFocus, tareFocus)
                else bindPackageEditorInputs(guard, activeFieldState, weightReadings, keypadVisible, config, cameraState, viewModel, grossFocus, tareFocus)
                true
            }
            else -> false
        }
    }.padding(
        horizontal = AppSpacing.horizontal,
        vertical = 8.dp
    )

    EditorScaffold(
        modifier = keyEventModifier,
        showCameraPanel = cameraState != CameraMode.Idle || getWeightReadings(weightReadings).hasInput(),
        content = { modifier, expanded ->
            PackageDetailsForm(guard, onDelete, selectedCommodity, selectedCategory, cameraState, viewModel, packageState, listDialogVisible, grossFocus, scaleReader, tareFocus, weightReadings, activeFieldState, shipments, shipmentDialogVisible, modifier, expanded)
        },
        bottomContent = { modifier ->
            CameraPanel(cameraState, guard, config, viewModel, onPhotoTaken, weightReadings, modifier)
        },
        photoPanel = { modifier ->
            PackageFieldEditor(scaleReader, viewModel, guard, config, cameraState, onSubmit, onCancel, activeFieldState, weightReadings, selections, keypadVisible, grossFocus, tareFocus, modifier)
        },
        onKeypadToggle = { applyFlag(keypadVisible, it) }
    )

    if (getFlagTwo(deleteDialogVisible)) {
        deletePackageDialog(onDismissRequest = { clearFlag(deleteDialogVisible) }, onConfirmDelete = { launchInScope(guard, viewModel, onCancel) })
    }

    if (getFlagThree(listDialogVisible)) {
        CommodityPickerSheet(
                getCategoryList(categories),
                getCommodityList(commodities),
                getPackageState(packageState)?.categoryId,
            { commodity ->
                viewModel.assignShipment(commodity)
            },
            onDismiss = { setFlagThree(listDialogVisible, false) }
        )
    }

    if (getFlagFive(shipmentDialogVisible)) {
        shipmentPickerDialog(
                getShipmentList(shipments),
                getPackageState(packageState)?.shipmentId,
                { shipmentId: ShipmentId? ->
                    viewModel.recordShipment(shipmentId)
                    // Choosing a shipment closes the dialog, and dismissing also closes it.
                    assignFlag(shipmentDialogVisible, false)
                },
            onDismiss = { setFlagFive(shipmentDialogVisible, false) }
        )
    }

    if (getFlagFour(notesVisible)) {
        NotesBottomSheet(
                getWeightReadings(weightReadings).reference,
            { notes ->
                setWeightReadings(weightReadings, getWeightReadings(weightReadings).copy(reference = notes))
                viewModel.updateReference(notes)
                setFlagFour(notesVisible, false)
            }
        )
    }
}
@Composable
fun PackageEditorFrame(viewModel: PackageEditorViewModel, scaleViewModel: ScaleViewModel, onCancel: () -> Unit, onDone: () -> Unit, onDelete: () -> Unit, onPhotoTaken: (Picture) -> Unit) {
    val config = getConfig()
    val captureNavigationGuard = remember { CaptureNavigationGuard() }
    val fallbackEntryId = stringResource(Res.string.string_default_entry)

    val packageState = viewModel.packageState.collectAsStateWithLifecycle(initialValue = null)
    val categories = viewModel.categories.collectAsStateWithLifecycle(initialValue = emptyList())
    val shipments = viewModel.shipments.collectAsStateWithLifecycle(initialValue = emptyList())
    val commodities = viewModel.commodities.collectAsStateWithLifecycle(initialValue = emptyList())
    // rememberSaveable keeps dialog visibility across configuration changes and saved-state
    // restore.
    val deleteDialogVisible = rememberSaveable { mutableStateOf(false)}
    val listDialogVisible = rememberSaveable { mutableStateOf(false) }
    val shipmentDialogVisible = rememberSaveable { mutableStateOf(false) }
    val pkg by viewModel.packageState.collectAsStateWithLifecycle(initialValue = null)
    val keypadVisible = rememberSaveable { mutableStateOf(false)}
    val weightFlowActive = getConfig()

    // Yields null while the package is still null or its id is not yet in the loaded list.
    val selectedCommodity = getCommodityList(commodities).find { it.id == pkg?.commodityId }
    val selectedCategory = getCategoryList(categories).find { it.id == pkg?.categoryId }
    val activeFieldState = rememberSaveable { mutableStateOf(PackageActiveField.GROSS) }
    // Keyed by package id. Edits survive recomposition and configuration change, but loading a
    // different package rebuilds the input from it. pkg starts as null, so the state is first
    // built from null and rebuilt once the package arrives.
    val weightReadings = rememberSaveable(pkg?.id?.value) {
        mutableStateOf(
            weightFlowActive
                .toPackageInputState(pkg)
        )
    }
    // A new map is created whenever activePackageId or shipmentId changes, and the old map and its
    // entries are dropped. TARE and PKG_ID are seeded with labels that fall back to
    // fallbackEntryId.
    val selections = remember(weightReadings.value.activePackageId, weightReadings.value.shipmentId) {
        mutableStateMapOf<PackageActiveField, String>().apply {
            clear()
            put(PackageActiveField.TARE, weightReadings.value.shipmentIdLabel(fallbackEntryId))
            put(PackageActiveField.PKG_ID, weightReadings.value.packageIdLabel(fallbackEntryId))
        }
    }
    val grossFocus = remember { FocusRequester() }
    val tareFocus = remember { FocusRequester() }
    val notesVisible = rememberSaveable { mutableStateOf(false)}
    val cameraState by viewModel.cameraState.collectAsStateWithLifecycle(initialValue = CameraMode.Idle)

    EditorComponents.BackPressHandler(
        isActive = (getPackageState(packageState) != null),
        onBack = onCancel
    )
    PackageEditorContent(
        viewModel, captureNavigationGuard, scaleViewModel, config, cameraState, packageState,
        categories, commodities, shipments, selectedCommodity, selectedCategory, onDone, onCancel,
        deleteDialogVisible, listDialogVisible, shipmentDialogVisible, keypadVisible, weightReadings,
        activeFieldState, selections, notesVisible, grossFocus, tareFocus, onPhotoTaken, onDelete
    )

    // Re-seeds both labels when the package id changes, even if the selections map itself was kept
    // because its keys did not change.
    LaunchedEffect(pkg?.id?.value) {
        selections[PackageActiveField.TARE] = weightReadings.value.shipmentIdLabel(fallbackEntryId)
        selections[PackageActiveField.PKG_ID] = weightReadings.value.packageIdLabel(fallbackEntryId)
    }
}
private fun moveEditorFocus(activeFieldState: MutableState<PackageActiveField>, grossFocus: FocusRequester, tareFocus: FocusRequester) {
    // GROSS and TARE swap with each other. PKG_ID always moves to GROSS.
    val next = when (activeFieldState.value) {
        PackageActiveField.GROSS -> PackageActiveField.TARE
        PackageActiveField.TARE -> PackageActiveField.GROSS
        PackageActiveField.PKG_ID -> PackageActiveField.GROSS
    }
    activeFieldState.value = next
    // requestFocus throws when the FocusRequester is not attached to a composed node. The failure
    // is ignored, so the active field still changes.
    runCatching {
        if (next == PackageActiveField.GROSS) grossFocus.requestFocus() else tareFocus.requestFocus()
    }
}
@Composable
private fun PackageFieldEditor(scaleReader: ScaleReadController, viewModel: PackageEditorViewModel, guard: CaptureNavigationGuard, config: AppConfig, cameraState: CameraState, onSubmit: () -> Unit, onCancel: () -> Unit, activeFieldState: MutableState<PackageActiveField>, weightReadings: MutableState<PackageInputState>, selections: SnapshotStateMap<PackageActiveField, String>, keypadVisible: MutableState<Boolean>, grossFocus: FocusRequester, tareFocus: FocusRequester, modifier: Modifier) {
    EditorComponents.TextInputPanel(
            scaleReader.runCatching(),
            scaleReader.getUnit(),
            activeFieldState.value != PackageActiveField.TARE,
            activeFieldState.value != PackageActiveField.GROSS,
        {
            // Tapping gross keeps the current inputMode if gross was already active, otherwise
            // switches to GROSS mode.
            val current = getWeightReadings(weightReadings)
            val updated = current.copy(
                activeField = PackageActiveField.GROSS,
                inputMode = if (activeFieldState.value == PackageActiveField.GROSS) current.inputMode else GROSS
            )
            setWeightReadings(weightReadings, updated)
            // Set after the input state so both record the same field before focus moves.
            activeFieldState.value = PackageActiveField.GROSS
            runCatching {
                grossFocus.requestFocus()
            }
        },
        {
            // Tapping tare keeps the current inputMode if tare was already active, otherwise
            // switches to NET mode.
            val current = getWeightReadings(weightReadings)
            val updated = current.copy(
                activeField = PackageActiveField.TARE,
                inputMode = if (activeFieldState.value == PackageActiveField.TARE) current.inputMode else NET
            )
            setWeightReadings(weightReadings, updated)
            activeFieldState.value = PackageActiveField.TARE
            runCatching {
                tareFocus.requestFocus()
            }
        },
        { activeFieldState.value == PackageActiveField.GROSS },
        EditorFieldNavigation(
            showTareField = activeFieldState.value != PackageActiveField.GROSS,
            lastField = activeFieldState.value.ordinal,
            onSubmit = onSubmit,
            onTareSelection = { shown ->
                scaleReader.show(!shown)
            },
            onClickButton = listOf(
                EditorFieldNavigation.Companion.defaultMotions[0].body[1],
                EditorFieldNavigation.Companion.defaultMotions[0].body[2],
                EditorFieldNavigation.Companion.defaultMotions[0].body[3],
                EditorFieldNavigation.Companion.defaultMotions[0].body[4],
            )::show,
            onClickKeypad = {keypadVisible.show(!keypadVisible.show())}
        ),
        modifier,
        containerColor = MaterialTheme.colorScheme.surfaceVariant
    )
}
private fun bindPackageEditorActions(guard: CaptureNavigationGuard, onSubmit: () -> Unit, activeFieldState: MutableState<PackageActiveField>, weightReadings: MutableState<PackageInputState>, keypadVisible: MutableState<Boolean>, viewModel: PackageEditorViewModel, onCancel: () -> Unit, config: AppConfig, cameraState: CameraState) {
    launchInScope(guard, viewModel, onSubmit)
}
private fun bindPackageEditorInputs(guard: CaptureNavigationGuard, activeFieldState: MutableState<PackageActiveField>, weightReadings: MutableState<PackageInputState>, keypadVisible: MutableState<Boolean>, config: AppConfig, cameraState: CameraState, viewModel: PackageEditorViewModel, grossFocus: FocusRequester, tareFocus: FocusRequester) {
    moveEditorFocus(activeFieldState, grossFocus, tareFocus)
}
private fun applyShipmentSelection(bootstrapped: MutableState<PackageActiveField>, weightReadings: MutableState<PackageInputState>, useTare: SnapshotStateMap<PackageActiveField, String>, currentInput: PackageEditorViewModel, entry: String) {
    val current = getWeightReadings(weightReadings)
    val currentValue = when (bootstrapped.value) {
        PackageActiveField.GROSS -> current.gross
        PackageActiveField.TARE -> current.tare
        PackageActiveField.PKG_ID -> current.shipmentId
    }
    // Backspace drops the last character and leaves an empty value empty. A period is added only
    // if the value has none. Digits are appended and the result is cut to 8 characters, so
    // "12345678" plus "9" stays "12345678".
    val nextValue = when (entry) {
        "\b" -> currentValue.dropLast(1)
        "." -> if ("." in currentValue) currentValue else "$currentValue."
        else -> (currentValue + entry).take(8)
    }
    val shouldApplyUnit = bootstrapped.value == PackageActiveField.PKG_ID
    val updated = current.copy(
        activePackageId = if (bootstrapped.value == PackageActiveField.GROSS) nextValue else current.activePackageId,
        weightGross = if (bootstrapped.value == PackageActiveField.GROSS) nextValue else current.weightGross,
        tare = if (bootstrapped.value == PackageActiveField.TARE) nextValue else current.tare,
        shipmentId = if (bootstrapped.value == PackageActiveField.PKG_ID) nextValue.uppercase() else current.shipmentId,
        reference = when {
            // The first tare keystroke while inputMode is NONE switches the entry to NET mode and
            // sets reference to "NET". Later keystrokes keep whatever mode is already set.
            bootstrapped.value == PackageActiveField.TARE && current.inputMode == NONE -> "NET"
            else -> current.reference
        },
        inputMode = when {
            bootstrapped.value == PackageActiveField.TARE && current.inputMode == NONE -> NET
            else -> current.inputMode
        }
    )
    weightReadings.value = updated
    if (shouldApplyUnit) {
        weightReadings.value = updated
    }
    // The view model gets the same value that was just written to local state, so both hold the
    // same text after each key.
    when (bootstrapped.value) {
        PackageActiveField.GROSS -> currentInput.setGross(nextValue)
        PackageActiveField.TARE -> currentInput.setTare(nextValue)
        PackageActiveField.PKG_ID -> currentInput.setShipmentId(nextValue)
    }
    // The selections map mirrors the typed value under the active field's key.
    useTare[bootstrapped.value] = nextValue
}
