/*
 * Runs the package editor screen for weighing a shipment package. PackageEditorFrame collects the
 * view model's package, categories, shipments, commodities and pictures, builds a camera state
 * from the scale view model, and holds the screen state: dialog flags, the active field, one
 * shared MutableState<PackageInputState>, focus requesters and a scale read controller.
 * PackageEditorContent lays out the form, camera panel and keypad through EditorScaffold, routes
 * hardware keys, and shows the delete, commodity, shipment and notes dialogs from their flags.
 * Keypad keys, hardware keys and scale reads each write the text into the shared input state and
 * pass the parsed weight to the view model. When gross is full and tare is not, moving on or
 * finishing takes a photo through CaptureNavigationGuard before the package is finished.
 */
package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.category
import com.dortano.compose.generated.resources.change_commodity
import com.dortano.compose.generated.resources.change_shipment
import com.dortano.compose.generated.resources.commodityLabel
import com.dortano.compose.generated.resources.delete
import com.dortano.compose.generated.resources.delete_package_confirmation
import com.dortano.compose.generated.resources.net_weight
import com.dortano.compose.generated.resources.package_bale_icon
import com.dortano.compose.generated.resources.package_box_icon
import com.dortano.compose.generated.resources.package_container_icon
import com.dortano.compose.generated.resources.package_trailer_icon
import com.dortano.compose.generated.resources.package_type_bale
import com.dortano.compose.generated.resources.package_type_box
import com.dortano.compose.generated.resources.package_type_container
import com.dortano.compose.generated.resources.package_type_trailer
import com.dortano.compose.generated.resources.shipmentLabel
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.Weight
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.PackageType
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.Shipment
import com.dortano.core.model.weight.UnitOfMeasure
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import co.touchlab.kermit.Logger
import com.dortano.compose.components.CaptureNavigationGuard
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.components.camera.CaptureFailure
import com.dortano.compose.components.camera.CaptureResponse
import com.dortano.compose.components.camera.DisabledCameraState
import com.dortano.compose.components.rememberCaptureNavigationGuard
import com.dortano.compose.screens.packageeditor.PackageInputMode.GROSS
import com.dortano.compose.screens.packageeditor.PackageInputMode.NET
import com.dortano.compose.screens.packageeditor.PackageInputMode.NONE
import com.dortano.core.model.FileKey
import com.dortano.compose.generated.resources.dateLabel
import com.dortano.core.common.AppConfig
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.util.FormatStyle
import com.dortano.core.data.storage.FileStorage
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableStateOf
import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.ScaleReadSource
import com.dortano.compose.components.EditorComponents
import com.dortano.compose.generated.resources.grossWeightLabel
import com.dortano.compose.generated.resources.tareWeightLabel
import com.dortano.core.model.Picture
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.dortano.compose.components.CommodityPickerSheet
import com.dortano.compose.components.EditorScaffold
import com.dortano.compose.components.EditorComponents.NotesBottomSheet
import com.dortano.compose.screens.scale.ScaleViewModel
import com.dortano.compose.util.LocalAppConfig
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.camera.CameraResult
import kotlinx.coroutines.launch
import com.dortano.compose.generated.resources.string_default_entry
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.TextButton
import com.dortano.compose.components.CancelButton
import com.dortano.core.common.value.format
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.addToShipment
import com.dortano.compose.generated.resources.packageType
import com.dortano.compose.generated.resources.shipment
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ListItem
import com.dortano.compose.generated.resources.noShipments
import com.dortano.core.model.ShipmentStatus
import androidx.compose.material.icons.filled.Print
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.camera.rememberCameraPreviewState
import com.dortano.compose.generated.resources.edit_package
import com.dortano.compose.generated.resources.print
import com.dortano.core.model.IpCameraId

/**
 * Card with the package's category and commodity names. The edit button always calls
 * onChangeTapped. The camera button is shown only when showPhotoButton is set.
 */
@Composable
internal fun PackageCommoditySection(
    pkg: ShipmentPackage,
    commodity: Commodity?,
    category: Category?,
    showPhotoButton: Boolean,
    onChangeTapped: () -> Unit,
    onTakePhoto: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.category),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null category or commodity shows the "--" placeholder rather than an empty
                // line, so the card keeps its height before the lists load.
                Text(
                    text = category?.name ?: "--",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = stringResource(Res.string.commodityLabel),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = commodity?.name ?: "--",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The camera button has no content description, unlike the edit button next to it.
            if (showPhotoButton) {
                IconButtonContainer(onClick = onTakePhoto) {
                    Icon(
                        imageVector = Icons.Default.PhotoCamera,
                        contentDescription = null,
                    )
                }
            }
            IconButtonContainer(onClick = onChangeTapped) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = stringResource(Res.string.change_commodity),
                )
            }
        }
    }
}

/**
 * Card with the net weight. The value is rendered through the Weight's string template and the
 * unit's name, unlike netWeightRow, which uses format() and the unit's abbreviation.
 */
@Composable
internal fun PackageNetSection(
    netDecimal: Weight,
    unit: UnitOfMeasure,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(Res.string.net_weight),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "$netDecimal ${unit.name}",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * One equal-width button per PackageType entry. The button matching packageType gets primary
 * container colours and the others keep outlined colours. A tap always calls onSelect with that
 * type, even when it is already selected; only selectPackageType clears a selection.
 */
@Composable
internal fun PackagePackageTypeSection(
    packageType: PackageType?,
    onSelect: (PackageType) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            horizontalArrangement = Arrangement.spacedBy(PackageEditorSpacing.sm),
        ) {
            // Buttons follow the enum's declaration order, so adding an entry adds a button here
            // and needs a branch in packageTypeIcon and packageTypeLabel.
            PackageType.entries.forEach { type ->
                val isSelected = packageType == type
                OutlinedButton(
                    onClick = { onSelect(type) },
                    modifier = Modifier.weight(1f),
                    colors = if (isSelected) {
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        ButtonDefaults.outlinedButtonColors()
                    },
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            painter = painterResource(packageTypeIcon(type)),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                        Text(stringResource(packageTypeLabel(type)), maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Card with the shipment number, or "--" when there is no shipment. Passing a null onChangeTapped
 * hides the edit button, so the shipment becomes read-only on this card.
 */
@Composable
internal fun PackageShipmentSection(
    shipment: Shipment?,
    onChangeTapped: (() -> Unit)?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.shipmentLabel),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = shipment?.number ?: "--",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
            if (onChangeTapped != null) {
                IconButtonContainer(onClick = onChangeTapped) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                    )
                }
            }
        }
    }
}

/**
 * Confirmation dialog for deleting the package. Tapping outside and the Cancel button both call
 * dismissDialog. The confirm button calls deleteItem and does not clear any flag itself, so the
 * dialog stays shown until the caller's flag changes.
 */
@Composable
private fun DeletePackageDialog(
    dismissDialog: () -> Unit,
    deleteItem: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = dismissDialog,
        confirmButton = {
            deleteConfirmButton(onConfirm = deleteItem)
        },
        dismissButton = {
            deleteDismissButton(onDismiss = dismissDialog)
        },
        title = { Text(stringResource(Res.string.delete)) },
        text = {
            Text(stringResource(Res.string.delete_package_confirmation))
        },
    )
}

/**
 * Dialog for picking a shipment. It has an empty confirm slot because a tap on a row goes straight
 * to onSelect. The cancel button is shared with the delete dialog.
 */
@Composable
private fun ShipmentPickerDialog(
    shipments: List<Shipment>,
    selectedId: ShipmentId?,
    onSelect: (ShipmentId) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            deleteDismissButton(onDismiss)
        },
        title = { Text(stringResource(Res.string.change_shipment)) },
        text = {
            ShipmentPickerContent(
                shipments = shipments,
                selectedShipmentId = selectedId,
                onSelectShipment = onSelect,
            )
        },
    )
}

/**
 * Exhaustive when over PackageType. Kotlin requires a branch for every entry when the result is
 * used, so a new package type fails to compile until it gets an icon here and a label below.
 */
private fun packageTypeIcon(type: PackageType): DrawableResource =
    when (type) {
        PackageType.BOX -> Res.drawable.package_box_icon
        PackageType.BALE -> Res.drawable.package_bale_icon
        PackageType.CONTAINER -> Res.drawable.package_container_icon
        PackageType.TRAILER -> Res.drawable.package_trailer_icon
    }

private fun packageTypeLabel(type: PackageType): StringResource =
    when (type) {
        PackageType.BOX -> Res.string.package_type_box
        PackageType.BALE -> Res.string.package_type_bale
        PackageType.CONTAINER -> Res.string.package_type_container
        PackageType.TRAILER -> Res.string.package_type_trailer
    }

/**
 * Only the two weight fields have a focus requester. PKG_ID and NONE give null, and callers then
 * skip the focus request.
 */
private fun focusRequesterFor(
    grossFocusRequester: FocusRequester,
    tareFocusRequester: FocusRequester,
    field: PackageActiveField,
): FocusRequester? =
    when (field) {
        PackageActiveField.GROSS -> grossFocusRequester
        PackageActiveField.TARE -> tareFocusRequester
        PackageActiveField.PKG_ID, PackageActiveField.NONE -> null
    }

/**
 * Current text of the active weight field, used as the keypad's display text and as the base that
 * handleKey edits. PKG_ID and NONE read as "".
 */
private fun activeInputText(
    activeField: MutableState<PackageActiveField>,
    inputText: MutableState<PackageInputState>,
): String =
    when (activeField.value) {
        PackageActiveField.GROSS -> inputText.value.gross
        PackageActiveField.TARE -> inputText.value.tare
        PackageActiveField.PKG_ID, PackageActiveField.NONE -> ""
    }

/**
 * Pushes typed text to the view model as a weight for the active field. For example, "12.5" on
 * GROSS is parsed by MoneyFormatter and sent to setGrossWeight, and blank text sends Weight.ZERO.
 */
private fun applyInput(
    viewModel: PackageEditorViewModel,
    activeField: MutableState<PackageActiveField>,
    text: String,
) {
    // Blank input clears the weight; input that does not parse is ignored
    val weight = if (text.isBlank()) {
        null
    } else {
        // Returning here leaves the view model's weight as it was, while the caller (pushInput)
        // has already stored the unparsed text in the input state.
        MoneyFormatter.parseWeight(text) ?: return
    }
    // PKG_ID and NONE carry no weight, so nothing is sent.
    when (activeField.value) {
        PackageActiveField.GROSS -> viewModel.setGrossWeight(weight ?: Weight.ZERO)
        PackageActiveField.TARE -> viewModel.setTareWeight(weight ?: Weight.ZERO)
        PackageActiveField.PKG_ID, PackageActiveField.NONE -> Unit
    }
}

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
    editorState: MutableState<PackageInputState>,
    viewModel: PackageEditorViewModel,
    value: String,
    fromUndo: Boolean = false
) {
    // Undo calls pass fromUndo = true, so a restored value is not recorded again and repeated undo
    // walks back through the history.
    if (!fromUndo) {
        // Yields the field's current text for GROSS or TARE and null for the others, so only
        // weight fields gain history. For example, gross "12" followed by typing "3" appends "12"
        // to history[GROSS] and then shows "123".
        when (getActiveField(activeField)) {
            PackageActiveField.GROSS -> getInputValue(editorState).gross
            PackageActiveField.TARE -> getInputValue(editorState).tare
            PackageActiveField.PKG_ID, PackageActiveField.NONE -> null
        }?.let {
            val key = getActiveField(activeField)
            val entries = inputHistory[getActiveField(activeField)] ?: emptyList()
            inputHistory[key] = entries + it
        }
    }
    // The new state is a copy with only the active weight field replaced. For PKG_ID or NONE it is
    // written back unchanged.
    val inputValue: PackageInputState = when (getActiveField(activeField)) {
        PackageActiveField.GROSS -> getInputValue(editorState).copy(gross = value)
        PackageActiveField.TARE -> getInputValue(editorState).copy(tare = value)
        PackageActiveField.PKG_ID, PackageActiveField.NONE -> getInputValue(editorState)
    }
    // The text is stored before applyInput runs, so the field shows what was typed even when it
    // does not parse as a weight.
    setWeightReadings(editorState, inputValue)
    applyInput(viewModel, activeField, value)
}

/**
 * Moves focus only. The active field itself changes when a field gains focus, through
 * onGrossFocusChanged or onTareFocusChanged.
 */
private fun requestFieldFocus(
    grossRequester: FocusRequester,
    tareRequester: FocusRequester,
    field: PackageActiveField
) {
    val focusRequester = focusRequesterFor(grossRequester, tareRequester, field)
    focusRequester?.requestFocus()
}

/**
 * Defines the order for next and previous: GROSS comes first, then TARE.
 */
private fun getEditableFields(): List<PackageActiveField> =
    listOf(PackageActiveField.GROSS, PackageActiveField.TARE)

/**
 * Applies one keypad key to the active field. For example, with text "12.": "." keeps "12.", "\b"
 * gives "12", "C" gives "", and "5" gives "12.5".
 */
private fun handleKey(
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<PackageInputState>,
    inputHistory: SnapshotStateMap<PackageActiveField, List<String>>,
    record: PackageEditorViewModel,
    value: String
) {
    val text = activeInputText(activeField, editorState)
    // "\b" deletes the last character, "C" clears the field
    val modifiedText = when (value) {
        "\b" -> if (text.isNotEmpty()) text.dropLast(1) else ""
        "." -> if (text.contains(".")) text else "$text."
        "C" -> ""
        else -> text + value
    }
    // A key that would break the field rules leaves both the text and the undo history untouched.
    // Such keys include a ninth character, a second point, a non-digit, or a key pressed while no
    // field is active.
    if (!isValidFieldInput(getActiveField(activeField), modifiedText)) {
        return
    }
    // Keypad edits are recorded for undo, unlike hardware keys, which go through applyTypedKey.
    pushInput(inputHistory, activeField, editorState, record, modifiedText, false)
}

/**
 * Captures one photo of the package and attaches it to the record. Without a description, the file
 * is named after the next photo number: with two stored photos it becomes "3".
 */
private suspend fun savePicture(
    appConfig: AppConfig,
    cameraState: CameraState,
    record: PackageEditorViewModel,
    editorState: MutableState<PackageInputState>,
    description: String?
) {
    // A fresh path is taken for every capture, and only its name is handed to the camera as the
    // FileKey.
    val photoPath = FileStorage.newPhotoPath(appConfig)
    val error = cameraState.capture(FileKey(photoPath.name))
    // A null response means the capture succeeded. Only then is the file attached; otherwise the
    // failure is shown through the view model.
    if (error == null) {
        // photos is filled from viewModel.pictures by the LaunchedEffect in PackageEditorFrame, so
        // the number follows the stored pictures.
        val fileName = description ?: (getInputValue(editorState).photos.size + 1).toString()
        record.attachFile(photoPath, fileName)
    } else {
        showCameraError(error, record::showError)
    }
}

/**
 * Restores the active field's previous text from its history. For example, typing "1", "2", "3"
 * into an empty gross records ["", "1", "12"]; undo then shows "12" and leaves ["", "1"].
 */
private fun undoInput(
    inputHistory: SnapshotStateMap<PackageActiveField, List<String>>,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<PackageInputState>,
    record: PackageEditorViewModel
) {
    val textField3 = getActiveField(activeField)
    val value = inputHistory[textField3]
    // No history for the field, or an empty history, means there is nothing to undo and nothing
    // changes.
    if (value == null) {
        return
    }
    val previousValue = value.lastOrNull()
    if (previousValue == null) {
        return
    }
    // The last entry is removed before it is written back, and the write passes fromUndo = true,
    // so it is not pushed again.
    inputHistory[getActiveField(activeField)] = value.dropLast(1)

    pushInput(inputHistory, activeField, editorState, record, previousValue, true)
}

/**
 * Handles the keypad's next key. When gross is complete, tare is still open and a camera is
 * available, it takes the package photo, then moves focus to the next editable field.
 */
private fun advanceField(
    captureGuard: CaptureNavigationGuard,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<PackageInputState>,
    captureEnabled: MutableState<Boolean>,
    appConfig: AppConfig,
    cameraState: CameraState,
    record: PackageEditorViewModel,
    focusRequester: FocusRequester,
    tareRequester: FocusRequester
) {
    if (getActiveField(activeField) == PackageActiveField.GROSS) {
        val isGrossFull = getInputValue(editorState).isGrossFull()
        if (isGrossFull && !getInputValue(editorState).isTareFull() && isCaptureAvailable(captureEnabled)) {
            // The photo is handed to the guard's runIfIdle, and focus still moves on right away
            // below.
            captureGuard.runIfIdle {
                savePicture(appConfig, cameraState, record, editorState, null)
            }
        }
    }

    val list = getEditableFields()
    val activeIndex = list.indexOf(getActiveField(activeField))

    // Next-field rule: GROSS (index 0) goes to TARE; TARE (the last index) wraps back to GROSS;
    // PKG_ID and NONE (index -1) also go to GROSS.
    val nextField = if (activeIndex != -1 && activeIndex < list.size - 1) {
        list.get(activeIndex + 1)
    } else {
        PackageActiveField.GROSS
    }

    requestFieldFocus(focusRequester, tareRequester, nextField)
}

/**
 * Moves focus back one editable field: TARE goes to GROSS, and GROSS or any other field stays
 * where it is.
 */
private fun goToPreviousField(
    activeField: MutableState<PackageActiveField>,
    focusRequester: FocusRequester,
    tareRequester: FocusRequester
) {
    val list = getEditableFields()
    val i = list.indexOf(getActiveField(activeField))
    if (i > 0) {
        requestFieldFocus(focusRequester, tareRequester, list.get(i - 1))
    }
}

/**
 * Handles the done action from the keypad and from the Enter key. The order matters: a busy camera
 * blocks done entirely; with no camera the package is finished through onManualCapture; otherwise
 * a tracked block takes the pending photo and then finishes.
 */
private fun onDone(
    captureGuard: CaptureNavigationGuard,
    onManualCapture: () -> Unit,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<PackageInputState>,
    captureEnabled: MutableState<Boolean>,
    record: PackageEditorViewModel,
    onFinished: () -> Unit,
    appConfig: AppConfig,
    cameraState: CameraState
) {
    // Done is ignored rather than queued while a capture runs, so the package is not finished in
    // the middle of a photo.
    if (captureGuard.isCameraBusy) {
        Logger.w { "Blocked done while camera capture is in progress" }
        return
    }
    // The manual path applies only on the gross field with gross full and tare open. For example,
    // with DisabledCameraState, captureAvailability gives false and done goes through
    // finishWithoutPhoto.
    if (getActiveField(activeField) == PackageActiveField.GROSS) {
        val isGrossFull = getInputValue(editorState).isGrossFull()
        // When gross is full and tare is open but capture is unavailable, the manual capture path
        // takes over from the photo below.
        if (isGrossFull && !getInputValue(editorState).isTareFull() && !isCaptureAvailable(captureEnabled)) {
            onManualCapture()
            return
        }
    }
    // savePicture suspends inside this block, so the capture completes before onDoneClicked and
    // onFinished run.
    captureGuard.runTracked {
        if (getActiveField(activeField) == PackageActiveField.GROSS) {
            val isGrossFull2 = getInputValue(editorState).isGrossFull()
            if (isGrossFull2 && !getInputValue(editorState).isTareFull()) {
                savePicture(appConfig, cameraState, record, editorState, null)
            }
        }
        // The view model is told first, then the caller leaves the screen through onFinished.
        record.onDoneClicked()
        onFinished()
    }
}

/**
 * Reads the current listener out of the State, so a caller that replaces the lambda is picked up
 * on the next call.
 */
private fun getInputListener(
    state: State<(PackageActiveField, String) -> Unit>
): (PackageActiveField, String) -> Unit = state.value

/**
 * Writes a field value with undo history, as the keypad does. Then, when the changed field is
 * GROSS and it is now full with tare open and a camera available, it takes the package photo.
 */
private fun onFieldValueChanged(
    captureGuard: CaptureNavigationGuard,
    inputHistory: SnapshotStateMap<PackageActiveField, List<String>>,
    activeField: MutableState<PackageActiveField>,
    editorState: MutableState<PackageInputState>,
    record: PackageEditorViewModel,
    captureEnabled: MutableState<Boolean>,
    appConfig: AppConfig,
    cameraState: CameraState,
    field: PackageActiveField,
    value: String
) {
    // pushInput writes to the active field, while the photo check below uses the field argument.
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

/**
 * Whether a photo can be taken now; captureAvailability builds this state from the camera state.
 */
private fun isCaptureAvailable(state: State<Boolean>): Boolean = getFlagSeven(state)

private fun currentActiveField(state: MutableState<PackageActiveField>): PackageActiveField =
    getActiveField(state)

/**
 * Calls the listener current at this moment with the field and its text.
 */
private fun notifyFieldChanged(
    state: State<(PackageActiveField, String) -> Unit>,
    value: PackageActiveField,
    s: String
) {
    getInputListener(state).invoke(value, s)
}

/**
 * Date line of the package. A null package or a missing createdAt shows "--" inside the dateLabel
 * string.
 */
@Composable
private fun DateLabel(packageState: State<ShipmentPackage?>) {
    val shipment = getPackageState(packageState)
    val time = shipment?.createdAt
    val formatted = time?.let { DateFormatter.format(it, FormatStyle.SHORT) } ?: "--"
    Text(text = stringResource(Res.string.dateLabel, formatted), maxLines = 1)
}

/**
 * Discards the package in viewModelScope, so the work is tied to the view model and not to this
 * composition. Unlike launchInScope, it does not go through the capture guard.
 */
private fun onCancelClick(viewModel: PackageEditorViewModel) {
    viewModel.viewModelScope.launch { viewModel.discardPackage() }
}

/**
 * Both of these set the flag they are given to true through setFlagFour.
 */
private fun hideKeypadOnGross(state: MutableState<Boolean>) {
    setFlagFour(state, true)
}

private fun hideKeypadOnTare(state: MutableState<Boolean>) {
    setFlagFour(state, true)
}

private fun onResetClick(viewModel: PackageEditorViewModel) {
    viewModel.resetFields()
}

/**
 * showDialog and hideDialog write the given flag through setFlagOne.
 */
private fun showDialog(state: MutableState<Boolean>) {
    setFlagOne(state, true)
}

private fun hideDialog(state: MutableState<Boolean>) {
    setFlagOne(state, false)
}

/**
 * Closes the first state and opens the second. From MenuItem this closes the overflow menu and
 * opens the delete dialog.
 */
private fun switchToDialog(state: MutableState<Boolean>, value: MutableState<Boolean>) {
    setFlagOne(state, false)
    setFlagTwo(value, true)
}

/**
 * Delete entry of the overflow menu. value is the menu's visibility and state is the delete
 * dialog's flag.
 */
@Composable
private fun ColumnScope.MenuItem(
    value: MutableState<Boolean>,
    state: MutableState<Boolean>
) {
    val itemText = PackageEditorIcons.menuItemText
    // remember has no keys, so the lambda keeps the two states passed on first composition.
    val onClick = remember { { switchToDialog(value, state) } }
    DropdownMenuItem(
        text = itemText,
        onClick = onClick,
        leadingIcon = PackageEditorIcons.menuItemIcon,
    )
}

private fun showConfirmMenu(state: MutableState<Boolean>) {
    state.value = true
}

private fun showMenu(state: MutableState<Boolean>) {
    state.value = true
}

/**
 * Focuses the gross field; the gross focus callback then makes GROSS the active field.
 */
internal fun requestGrossFocus(grossFocusRequester: FocusRequester, tareFocusRequester: FocusRequester) {
    requestFieldFocus(grossFocusRequester, tareFocusRequester, PackageActiveField.GROSS)
}

/**
 * Focuses gross and starts a scale read tagged GrossSection for GROSS, so the controller's
 * onWeight writes the reading into gross.
 */
internal fun requestGrossFocusAndRead(
    grossFocusRequester: FocusRequester,
    tareFocusRequester: FocusRequester,
    scaleReadController: ScaleReadController<PackageActiveField>
) {
    requestGrossFocus(grossFocusRequester, tareFocusRequester)
    // The field is passed explicitly, so the weight lands in gross even if focus moves before the
    // reading arrives.
    scaleReadController.start(ScaleReadSource.GrossSection, PackageActiveField.GROSS)
}

internal fun requestTareFocus(grossFocusRequester: FocusRequester, tareFocusRequester: FocusRequester) {
    requestFieldFocus(grossFocusRequester, tareFocusRequester, PackageActiveField.TARE)
}

/**
 * Same as the gross variant, but the read is tagged TareSection and TARE, so the reading goes to
 * tare.
 */
internal fun requestTareFocusAndRead(
    grossFocusRequester: FocusRequester,
    tareFocusRequester: FocusRequester,
    scaleReadController: ScaleReadController<PackageActiveField>
) {
    requestTareFocus(grossFocusRequester, tareFocusRequester)
    scaleReadController.start(ScaleReadSource.TareSection, PackageActiveField.TARE)
}

/**
 * Only gaining focus changes the active field. Losing focus keeps GROSS active, so keypad input
 * still goes to the last focused field.
 */
internal fun onGrossFocusChanged(
    hasFocus: Boolean,
    activeField: MutableState<PackageActiveField>
) {
    if (hasFocus) {
        activeField.value = PackageActiveField.GROSS
    }
}

internal fun onTareFocusChanged(
    hasFocus: Boolean,
    activeField: MutableState<PackageActiveField>
) {
    if (hasFocus) {
        activeField.value = PackageActiveField.TARE
    }
}

// Actieknoppen in de bovenbalk van de pakketeditor.
@Composable
private fun ActionButtonRow(
    viewModel: PackageEditorViewModel,
    packageState: State<ShipmentPackage?>,
    inputState: MutableState<PackageInputState>,
    keypad: MutableState<Boolean>,
    itemsDialog: MutableState<Boolean>,
    menuSectionState: RowScope,
    onClose: () -> Unit,
) {
    // The buttons are emitted in the top bar's row scope, in order: close, keypad, reset, overflow
    // menu.
    with(menuSectionState) {
        // Alleen voor een pakket met een id.
        if (packageState.value?.id != null) {
            // The close button runs the frame's close action, which goes through the capture
            // guard.
            IconButton(
                onClick = onClose,
                content = { Icon(Icons.Default.Close, contentDescription = null) },
            )
        }

        // The keypad button is filled once gross has text, as a cue that entry has started; both
        // variants only open the keypad.
        val hasContent = inputState.value.grossText.isNotEmpty()
        if (!hasContent) {
            IconButton(
                onClick = { keypad.value = true },
                content = { Icon(Icons.Default.Edit, contentDescription = null) },
            )
        } else {
            FilledIconButton(
                onClick = { keypad.value = true },
                content = { Icon(Icons.Default.Edit, contentDescription = null) },
            )
        }

        // Reset clears the gross and tare text locally and resets the view model's fields, so the
        // screen and the record agree.
        IconButton(
            onClick = { inputState.value = inputState.value.copy(gross = "", tare = ""); viewModel.resetFields() },
            enabled = true,
            content = { Icon(Icons.Default.Refresh, contentDescription = null) },
        )

        // Overflow-menu.
        val showMenu = remember { mutableStateOf(false) }
        // The Box anchors the dropdown to the overflow button.
        Box {
            IconButton(
                onClick = { showMenu.value = true },
                content = { Icon(Icons.Default.MoreVert, contentDescription = null) },
            )
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
            ) {
                // The menu gets its own visibility and the delete dialog's flag, so the delete
                // entry can close one and open the other.
                MoreOptionsMenuContent(showMenu, itemsDialog, viewModel::onPrintClicked)
            }
        }
    }
}

/**
 * Toggles whether photos are enabled by copying the input state, so observers of the MutableState
 * see the change.
 */
private fun MutableState<PackageInputState>.setFlag(value: Boolean) {
    this.value = this.value.copy(photosEnabled = value)
}

/**
 * Photo section of the editor. The toggle and save callbacks are remembered with keys, so
 * EditorComponents.PhotoSection gets stable lambdas until the camera, config, view model or input
 * state changes. A save with a description names the file after it; without one, the next photo
 * number is used.
 */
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
    remember(inputState) { { enabled: Boolean -> inputState.setFlag(enabled) } },
    remember<suspend (String?) -> Unit>(config, cameraState, viewModel, inputState) {
        { savePicture(config, cameraState, viewModel, inputState, it) }
    },
    onPictureAction,
)

/**
 * Starts a scale read from the keypad, tagged with the field active at this moment.
 */
private fun submitKeyboardValue(
    controller: ScaleReadController<PackageActiveField>,
    state: MutableState<PackageActiveField>,
) {
    controller.start(ScaleReadSource.Keyboard, state.value)
}

// Label for the field being edited; empty when no field is active.
@Composable
private fun activeFieldDescription(field: PackageActiveField): String = when (field) {
    PackageActiveField.GROSS -> stringResource(Res.string.grossWeightLabel)
    PackageActiveField.TARE -> stringResource(Res.string.tareWeightLabel)
    PackageActiveField.PKG_ID, PackageActiveField.NONE -> ""
}

/**
 * Keypad for the active weight field, passed to EditorKeyboard in order: label, current text, the
 * Keyboard scale read state and its cancel action, the key handler, scale read, undo, next and
 * done. The undo history map is created once in PackageEditorContent, so leaving it out of the
 * remember keys keeps the same map.
 */
@Composable
private fun PackageFieldEditor(
    controller: ScaleReadController<PackageActiveField>,
    viewModel: PackageEditorViewModel,
    captureGuard: CaptureNavigationGuard,
    config: AppConfig,
    cameraState: CameraState,
    onFinished: () -> Unit,
    onDismiss: () -> Unit,
    activeField: MutableState<PackageActiveField>,
    input: MutableState<PackageInputState>,
    undoStack: SnapshotStateMap<PackageActiveField, List<String>>,
    readings: MutableState<Boolean>,
    grossFocus: FocusRequester,
    tareFocus: FocusRequester,
    modifier: Modifier,
) = EditorComponents.EditorKeyboard(
    modifier,
    activeFieldDescription(activeField.value),
    activeInputText(activeField, input),
    true,
    controller.stateFor(ScaleReadSource.Keyboard),
    remember(controller) { { controller.cancel() } },
    false,
    remember(viewModel, input, activeField) { { key: String -> handleKey(activeField, input, undoStack, viewModel, key) } },
    remember(controller) { { submitKeyboardValue(controller, activeField) } },
    remember(viewModel, input, activeField) { { undoInput(undoStack, activeField, input, viewModel) } },
    remember(captureGuard, config, cameraState, viewModel, input) {
        { advanceField(captureGuard, activeField, input, captureAvailability(cameraState), config, cameraState, viewModel, grossFocus, tareFocus) }
    },
    remember(captureGuard, onFinished, config, cameraState, viewModel, onDismiss, input) {
        { onDone(captureGuard, { finishWithoutPhoto(captureGuard, viewModel, onFinished) }, activeField, input, captureAvailability(cameraState), viewModel, onFinished, config, cameraState) }
    },
)

/**
 * Closes a dialog flag; used for the delete dialog.
 */
private fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Builds a fresh state on each call: true unless the camera state is DisabledCameraState. The
 * lambdas call it at the moment of the action, so the check reflects the current camera state.
 */
private fun captureAvailability(cameraState: CameraState): MutableState<Boolean> =
    mutableStateOf(cameraState != DisabledCameraState)

/** Done's path when no camera can take the package's photo: the package is finished without one. */
private fun finishWithoutPhoto(captureGuard: CaptureNavigationGuard, viewModel: PackageEditorViewModel, onFinished: () -> Unit) {
    captureGuard.runTracked {
        viewModel.onDoneClicked()
        onFinished()
    }
}

/**
 * Hands [captureGuard] a block that discards the package, then calls [onDiscarded].
 */
private fun launchInScope(
    captureGuard: CaptureNavigationGuard,
    viewModel: PackageEditorViewModel,
    onDiscarded: () -> Unit,
) {
    captureGuard.runAfterCameraReset {
        viewModel.discardPackage()
        onDiscarded()
    }
}

/** Hands [captureGuard] a block that leaves the package (a draft is discarded), then calls [onClosed]. */
private fun closeEditor(captureGuard: CaptureNavigationGuard, viewModel: PackageEditorViewModel, onClosed: () -> Unit) {
    captureGuard.runAfterCameraReset {
        viewModel.cancelEdit()
        onClosed()
    }
}

/** Takes a photo of the package through [captureGuard] and attaches it. */
private fun takePicture(captureGuard: CaptureNavigationGuard, config: AppConfig, cameraState: CameraState, viewModel: PackageEditorViewModel, editorState: MutableState<PackageInputState>) {
    // The photo is handed to the guard's runIfIdle, and no description is given, so the file is
    // named by photo count.
    captureGuard.runIfIdle { savePicture(config, cameraState, viewModel, editorState, null) }
}

/**
 * Plain accessors: each one reads or writes .value of the state it is given.
 */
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
/**
 * Flag mapping in PackageEditorContent: Two is the delete dialog, Three the commodity picker, Five
 * the shipment picker and Four the notes sheet. setFlagOne is used on the menu's visibility by
 * switchToDialog.
 */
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
private fun getActiveField(state: MutableState<PackageActiveField>): PackageActiveField {
    return state.value
}
private fun getInputValue(state: MutableState<PackageInputState>): PackageInputState {
    return state.value
}
private fun getFlagSeven(state: State<Boolean>): Boolean {
    return state.value
}
private fun setFlagOne(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/** Typed text fits a weight field: digits with at most one point, eight characters at most. */
private fun isValidFieldInput(field: PackageActiveField, text: String): Boolean =
    field != PackageActiveField.NONE && text.length <= 8 && text.count { it == '.' } <= 1 && text.all { it.isDigit() || it == '.' }
/**
 * Shows a CaptureFailure's message, or the response's toString for any other kind of response.
 */
private fun showCameraError(error: CaptureResponse, onError: (String) -> Unit) {
    onError((error as? CaptureFailure)?.message ?: error.toString())
}
/**
 * Lays out the editor and its dialogs. Hardware keys are handled on the scaffold's modifier:
 * digits, point and backspace go through applyTypedKey, Enter acts as done, and Tab acts as next.
 * The scaffold hosts the details form, the camera panel and the keypad. Each dialog is composed
 * only while its flag is set, and it clears that flag itself on selection or dismissal.
 */
@Composable
private fun PackageEditorContent(viewModel: PackageEditorViewModel, guard: CaptureNavigationGuard, scaleReader: ScaleReadController<PackageActiveField>, config: AppConfig, cameraState: CameraState, packageState: State<ShipmentPackage?>, categories: State<List<Category>>, commodities: State<List<Commodity>>, shipments: State<List<Shipment>>, selectedCommodity: Commodity?, selectedCategory: Category?, onSubmit: () -> Unit, onCancel: () -> Unit, deleteDialogVisible: MutableState<Boolean>, listDialogVisible: MutableState<Boolean>, shipmentDialogVisible: MutableState<Boolean>, keypadVisible: MutableState<Boolean>, weightReadings: MutableState<PackageInputState>, activeFieldState: MutableState<PackageActiveField>, selections: SnapshotStateMap<PackageActiveField, String>, notesVisible: MutableState<Boolean>, grossFocus: FocusRequester, tareFocus: FocusRequester, onPhotoTaken: (Picture) -> Unit, onDelete: () -> Unit) {
    // Keypad undo history per field
    val undoHistory = remember { mutableStateMapOf<PackageActiveField, List<String>>() }
    // Hardware keyboard input for the active field
    val keyEventModifier = Modifier.onKeyEvent { keyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false

        // Only KeyDown events are handled, so a held key does not also act on release. Handled
        // keys return true so they are consumed; any other key returns false and passes on.
        when (keyEvent.key) {
            Key.Zero,  Key.NumPad0 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "0"); true }
            Key.One,   Key.NumPad1 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "1"); true }
            Key.Two,   Key.NumPad2 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "2"); true }
            Key.Three, Key.NumPad3 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "3"); true }
            Key.Four,  Key.NumPad4 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "4"); true }
            Key.Five,  Key.NumPad5 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "5"); true }
            Key.Six,   Key.NumPad6 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "6"); true }
            Key.Seven, Key.NumPad7 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "7"); true }
            Key.Eight, Key.NumPad8 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "8"); true }
            Key.Nine,  Key.NumPad9 -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "9"); true }
            // Typed keys skip undo history and the validation of isValidFieldInput; length is
            // capped by take(8). For example, gross "12345678" followed by "9" stays "12345678".
            Key.Period, Key.NumPadDot -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "."); true }
            // "\b" is treated as a backspace by applyTypedKey
            Key.Backspace -> { applyTypedKey(activeFieldState, weightReadings, selections, viewModel, "\b"); true }
            Key.Enter, Key.NumPadEnter -> {
                // Enter finishes the package like the keypad's done key.
                bindPackageEditorActions(guard, onSubmit, activeFieldState, weightReadings, keypadVisible, viewModel, onCancel, config, cameraState)
                true
            }
            Key.Tab -> {
                // Tab moves on like the keypad's next key; Shift+Tab toggles between gross and tare.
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

    // The camera panel is shown when a camera is available, or when the input already has content
    // while the camera is disabled.
    EditorScaffold(
        modifier = keyEventModifier,
        showCameraPanel = cameraState != DisabledCameraState || getWeightReadings(weightReadings).hasInput(),
        content = { modifier, expanded ->
            val cameraAction = remember(guard, config, cameraState, viewModel, weightReadings) { { takePicture(guard, config, cameraState, viewModel, weightReadings) } }
            PackageDetailsForm(guard, cameraAction, selectedCommodity, selectedCategory, cameraState, viewModel, packageState, listDialogVisible, grossFocus, scaleReader, tareFocus, weightReadings, activeFieldState, shipments, shipmentDialogVisible, modifier, expanded)
        },
        bottomContent = { modifier ->
            CameraPanel(cameraState, guard, config, viewModel, onPhotoTaken, weightReadings, modifier)
        },
        photoPanel = { modifier ->
            PackageFieldEditor(scaleReader, viewModel, guard, config, cameraState, onSubmit, onCancel, activeFieldState, weightReadings, undoHistory, keypadVisible, grossFocus, tareFocus, modifier)
        },
        onKeypadToggle = { applyFlag(keypadVisible, it) }
    )

    // Confirming delete discards the package through the capture guard and then leaves the screen
    // through onCancel.
    if (getFlagTwo(deleteDialogVisible)) {
        DeletePackageDialog(dismissDialog = { clearFlag(deleteDialogVisible) }, deleteItem = { launchInScope(guard, viewModel, onCancel) })
    }

    // The picker gets the package's categoryId as the current choice, and a picked commodity is
    // passed to viewModel.assignShipment.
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

    // The picked shipment's raw value goes to assignAccount, and then the dialog closes.
    if (getFlagFive(shipmentDialogVisible)) {
        ShipmentPickerDialog(
                getShipmentList(shipments),
                getPackageState(packageState)?.shipmentId,
                { shipmentId: ShipmentId ->
                    viewModel.assignAccount(shipmentId.value)
                    // The dialog is closed after the view model call, so a selection always
                    // dismisses it.
                    assignFlag(shipmentDialogVisible, false)
                },
            onDismiss = { setFlagFive(shipmentDialogVisible, false) }
        )
    }

    // Saved notes are written to the local reference and to the view model before the sheet
    // closes, so the field shows them right away.
    if (getFlagFour(notesVisible)) {
        NotesBottomSheet(
                getWeightReadings(weightReadings).reference,
            { notes ->
                setWeightReadings(weightReadings, getWeightReadings(weightReadings).copy(reference = notes))
                viewModel.setReference(notes)
                setFlagFour(notesVisible, false)
            }
        )
    }
}
/**
 * Entry point of the package editor. It collects the view model's flows into state, builds the
 * camera state, guard and scale read controller, and holds the dialog flags, the active field and
 * the input state. The top bar is passed to ScreenScaffold and the body to PackageEditorContent.
 * Back and close go through the capture guard.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PackageEditorFrame(viewModel: PackageEditorViewModel, scaleViewModel: ScaleViewModel, onCancel: () -> Unit, onDone: () -> Unit, onDelete: () -> Unit, onPhotoTaken: (Picture) -> Unit) {
    val config = LocalAppConfig.current
    // The scale camera chosen in the camera settings, as the ticket's pictures take theirs.
    val scaleCamera = scaleViewModel.cameraId.collectAsState().value as? IpCameraId
    val remoteCamera by scaleViewModel.remoteCameraAvailableState.collectAsState()
    // A camera preview is built only when the chosen camera is an IpCameraId and the remote camera
    // is available. Otherwise, for example when no camera is chosen, the state is
    // DisabledCameraState and every photo path is skipped.
    val cameraState = scaleCamera?.takeIf { remoteCamera }
        ?.let { rememberCameraPreviewState(it, scaleViewModel::connectCamera, scaleViewModel::snapshot).camera } ?: DisabledCameraState
    // The guard is tied to this camera state, so a busy capture can block done and delay close or
    // delete.
    val captureNavigationGuard = rememberCaptureNavigationGuard(cameraState)
    val fallbackEntryId = stringResource(Res.string.string_default_entry)

    // Flow to state mapping: labels feeds categories, records feeds shipments, and shipments feeds
    // commodities.
    val packageState = viewModel.packageState.collectAsStateWithLifecycle(initialValue = null)
    val categories = viewModel.labels.collectAsStateWithLifecycle(initialValue = emptyList())
    val shipments = viewModel.records.collectAsStateWithLifecycle(initialValue = emptyList())
    val commodities = viewModel.shipments.collectAsStateWithLifecycle(initialValue = emptyList())
    // rememberSaveable keeps these flags across configuration changes, so an open dialog or keypad
    // stays open.
    val deleteDialogVisible = rememberSaveable { mutableStateOf(false)}
    val listDialogVisible = rememberSaveable { mutableStateOf(false) }
    val shipmentDialogVisible = rememberSaveable { mutableStateOf(false) }
    // A second collection of the same flow, read through delegation where a plain ShipmentPackage
    // is needed.
    val pkg by viewModel.packageState.collectAsStateWithLifecycle(initialValue = null)
    val keypadVisible = rememberSaveable { mutableStateOf(false)}
    val weightFlowActive = config

    // The selected commodity and category are looked up by the package's ids. They stay null until
    // both the package and the lists have loaded.
    val selectedCommodity = getCommodityList(commodities).find { it.id == pkg?.commodityId }
    val selectedCategory = getCategoryList(categories).find { it.id == pkg?.categoryId }
    // Editing starts on gross.
    val activeFieldState = rememberSaveable { mutableStateOf(PackageActiveField.GROSS) }
    // The input state is keyed by the package id. It is first built from a null package; when the
    // package loads, the key changes from null to its id and the state is rebuilt from the loaded
    // package. Opening another package resets it again.
    val weightReadings = rememberSaveable(pkg?.id?.value) {
        mutableStateOf(
            pkg.toPackageInputState()
        )
    }
    // The package's stored pictures, kept in the input state that the photo section and the next photo's name read.
    val pictures by viewModel.pictures.collectAsStateWithLifecycle()
    // Copies the stored pictures into the input state whenever the list changes. The photo section
    // reads them from here, and savePicture uses their count to name the next photo.
    LaunchedEffect(weightReadings, pictures) { weightReadings.value = weightReadings.value.copy(photos = pictures) }
    // Labels keyed on the package id and shipment id are rebuilt when either changes: TARE holds
    // the shipment id label and PKG_ID the package id label, with the default entry string as
    // fallback.
    val selections = remember(weightReadings.value.activePackageId, weightReadings.value.shipmentId) {
        mutableStateMapOf<PackageActiveField, String>().apply {
            clear()
            put(PackageActiveField.TARE, weightReadings.value.shipmentIdLabel(fallbackEntryId))
            put(PackageActiveField.PKG_ID, weightReadings.value.packageIdLabel(fallbackEntryId))
        }
    }
    // One requester per weight field, remembered so the fields and the navigation helpers share
    // them.
    val grossFocus = remember { FocusRequester() }
    val tareFocus = remember { FocusRequester() }
    val notesVisible = rememberSaveable { mutableStateOf(false)}
    // Scale weights go to the field the read was started for, as typed text and to the view model.
    val scope = rememberCoroutineScope()
    val scaleReady by scaleViewModel.scaleReadyState.collectAsState()
    // Readings go to tare when the read was tagged TARE and to gross otherwise. applyInput gets a
    // throwaway state holding that field, so the view model updates the field the read was started
    // for even if focus has moved. For example, a TARE read of "4.2" sets tare to "4.2" and calls
    // setTareWeight.
    val scaleReader = remember(scaleViewModel, weightReadings) {
        ScaleReadController<PackageActiveField>(
            scope = scope,
            readScale = scaleViewModel::observeScaleEvents,
            isScaleConfigured = { scaleReady },
            activeField = { activeFieldState.value },
            onWeight = { field, weight ->
                weightReadings.value = if (field == PackageActiveField.TARE) weightReadings.value.copy(tare = weight)
                else weightReadings.value.copy(gross = weight)
                applyInput(viewModel, mutableStateOf(field), weight)
            },
        )
    }

    // Close goes through the capture guard, lets the view model cancel the edit, then calls
    // onCancel.
    val close = remember(captureNavigationGuard, viewModel, onCancel) { { closeEditor(captureNavigationGuard, viewModel, onCancel) } }
    // Back is intercepted only once the package has loaded; before that the system handles it.
    BackHandler(
        enabled = (getPackageState(packageState) != null),
        onBack = close
    )
    // The top bar: close (a draft is discarded), keypad, reset, and the overflow menu with delete and print.
    ScreenScaffold(
        title = stringResource(Res.string.edit_package),
        actions = { ActionButtonRow(viewModel, packageState, weightReadings, keypadVisible, deleteDialogVisible, this, close) },
    ) {
        // All screen state is created above and passed down, so the content and its dialogs share
        // the same states.
        PackageEditorContent(
            viewModel, captureNavigationGuard, scaleReader, config, cameraState, packageState,
            categories, commodities, shipments, selectedCommodity, selectedCategory, onDone, onCancel,
            deleteDialogVisible, listDialogVisible, shipmentDialogVisible, keypadVisible, weightReadings,
            activeFieldState, selections, notesVisible, grossFocus, tareFocus, onPhotoTaken, onDelete
        )
    }

    // When the package id changes, the selection labels are refreshed from the rebuilt input
    // state.
    LaunchedEffect(pkg?.id?.value) {
        selections[PackageActiveField.TARE] = weightReadings.value.shipmentIdLabel(fallbackEntryId)
        selections[PackageActiveField.PKG_ID] = weightReadings.value.packageIdLabel(fallbackEntryId)
    }
}
/**
 * Shift+Tab path: toggles between gross and tare, and PKG_ID or NONE go to gross. It sets the
 * active field directly, so the field is right even if focusing fails.
 */
private fun moveEditorFocus(activeFieldState: MutableState<PackageActiveField>, grossFocus: FocusRequester, tareFocus: FocusRequester) {
    val next = when (activeFieldState.value) {
        PackageActiveField.GROSS -> PackageActiveField.TARE
        PackageActiveField.TARE -> PackageActiveField.GROSS
        PackageActiveField.PKG_ID, PackageActiveField.NONE -> PackageActiveField.GROSS
    }
    activeFieldState.value = next
    // requestFocus can throw when the requester is not attached to a composed field, for example
    // while the form is hidden; runCatching drops that exception.
    runCatching {
        if (next == PackageActiveField.GROSS) grossFocus.requestFocus() else tareFocus.requestFocus()
    }
}
/**
 * Enter goes through the same done path as the keypad, with finishing without a photo as the
 * no-camera fallback.
 */
private fun bindPackageEditorActions(guard: CaptureNavigationGuard, onSubmit: () -> Unit, activeFieldState: MutableState<PackageActiveField>, weightReadings: MutableState<PackageInputState>, keypadVisible: MutableState<Boolean>, viewModel: PackageEditorViewModel, onCancel: () -> Unit, config: AppConfig, cameraState: CameraState) {
    onDone(guard, { finishWithoutPhoto(guard, viewModel, onSubmit) }, activeFieldState, weightReadings, captureAvailability(cameraState), viewModel, onSubmit, config, cameraState)
}
/**
 * Tab goes through the same path as the keypad's next key, including the automatic photo.
 */
private fun bindPackageEditorInputs(guard: CaptureNavigationGuard, activeFieldState: MutableState<PackageActiveField>, weightReadings: MutableState<PackageInputState>, keypadVisible: MutableState<Boolean>, config: AppConfig, cameraState: CameraState, viewModel: PackageEditorViewModel, grossFocus: FocusRequester, tareFocus: FocusRequester) {
    advanceField(guard, activeFieldState, weightReadings, captureAvailability(cameraState), config, cameraState, viewModel, grossFocus, tareFocus)
}
/**
 * Applies one hardware key to the active field and keeps both gross fields, the view model and the
 * selection map in step.
 */
private fun applyTypedKey(activeField: MutableState<PackageActiveField>, weightReadings: MutableState<PackageInputState>, selections: SnapshotStateMap<PackageActiveField, String>, viewModel: PackageEditorViewModel, entry: String) {
    val current = getWeightReadings(weightReadings)
    // The PKG_ID field edits the input's shipmentId text.
    val currentValue = when (activeField.value) {
        PackageActiveField.GROSS -> current.gross
        PackageActiveField.TARE -> current.tare
        PackageActiveField.PKG_ID -> current.shipmentId
        PackageActiveField.NONE -> ""
    }
    // For example, "12" with "\b" gives "1", "." gives "12.", and "3" gives "123". A point is only
    // added once, and backspace on empty text stays "".
    val nextValue = when (entry) {
        "\b" -> currentValue.dropLast(1)
        "." -> if ("." in currentValue) currentValue else "$currentValue."
        else -> (currentValue + entry).take(8)
    }
    // gross and weightGross are given the same text, and PKG_ID text is stored in upper case.
    val updated = current.copy(
        gross = if (activeField.value == PackageActiveField.GROSS) nextValue else current.gross,
        weightGross = if (activeField.value == PackageActiveField.GROSS) nextValue else current.weightGross,
        tare = if (activeField.value == PackageActiveField.TARE) nextValue else current.tare,
        shipmentId = if (activeField.value == PackageActiveField.PKG_ID) nextValue.uppercase() else current.shipmentId,
        // The first tare keystroke while inputMode is NONE switches the entry to NET mode. Later
        // keystrokes keep whatever mode is already set.
        inputMode = when {
            activeField.value == PackageActiveField.TARE && current.inputMode == NONE -> NET
            else -> current.inputMode
        }
    )
    // The state is written before the view model call, so the field shows the text even when it
    // does not parse.
    weightReadings.value = updated
    // Text that does not parse is sent as Weight.ZERO. Unlike applyInput, it does not leave the
    // old weight in place.
    when (activeField.value) {
        PackageActiveField.GROSS -> viewModel.setGrossWeight(MoneyFormatter.parseWeight(nextValue) ?: Weight.ZERO)
        PackageActiveField.TARE -> viewModel.setTareWeight(MoneyFormatter.parseWeight(nextValue) ?: Weight.ZERO)
        PackageActiveField.PKG_ID, PackageActiveField.NONE -> Unit
    }
    // The raw text is stored under the active field, including NONE.
    selections[activeField.value] = nextValue
}

/**
 * Net weight row: the Long is wrapped in Weight, then formatted and followed by the unit's
 * abbreviation.
 */
@Composable
private fun netWeightRow(weight: Long, measure: UnitOfMeasure) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                text = stringResource(Res.string.net_weight),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = Weight(weight).format() + " " + measure.abbreviation,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }
}

/**
 * Confirm button in the error colour, marking delete as destructive.
 */
@Composable
private fun deleteConfirmButton(onConfirm: () -> Unit) {
    TextButton(onClick = onConfirm) {
        Text(text = stringResource(Res.string.delete), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun deleteDismissButton(onDismiss: () -> Unit) {
    CancelButton(onDismiss)
}

// Selecting the already selected type clears the selection.
private fun selectPackageType(
    onSelect: (PackageType?) -> Unit,
    selected: PackageType?,
    item: PackageType
) {
    onSelect(if (selected == item) null else item)
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.packageTypeButtons(
    selected: PackageType?,
    onSelect: (PackageType?) -> Unit
) {
    // SegmentedButtonDefaults.itemShape uses the index and count to round only the outer ends of
    // the first and last buttons. Labels show the raw enum name.
    PackageType.entries.forEachIndexed { index, item ->
        SegmentedButton(
            selected = selected == item,
            onClick = remember(onSelect, selected, item) { { selectPackageType(onSelect, selected, item) } },
            shape = SegmentedButtonDefaults.itemShape(index, PackageType.entries.size),
            label = { Text(text = item.name, maxLines = 1) }
        )
    }
}

/**
 * Shipment chip label: it reads the shipment label when there is a shipment, and the
 * add-to-shipment text when there is none.
 */
@Composable
private fun RowScope.ShipmentLabel(shipment: Shipment?) {
    IconComponent(Res.drawable.shipment, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    Text(
        stringResource(
            if (shipment != null) Res.string.shipmentLabel
            else Res.string.addToShipment
        ),
        maxLines = 1,
    )
}

/** Content of the shipment picker dialog: open shipments, or a notice when there are none. */
@Composable
private fun ShipmentPickerContent(
    shipments: List<Shipment>,
    selectedShipmentId: ShipmentId?,
    onSelectShipment: (ShipmentId) -> Unit,
) {
    // Shipments that are completed, cancelled or lost are left out; any other status counts as
    // open.
    val openShipments = shipments.filter {
        it.status != ShipmentStatus.COMPLETED &&
            it.status != ShipmentStatus.CANCELLED &&
            it.status != ShipmentStatus.LOST
    }

    // When nothing is open, a notice replaces the list, and the leading row is not shown.
    if (openShipments.isEmpty()) {
        Text(
            text = stringResource(Res.string.noShipments),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        LazyColumn {
            addShipmentItems(openShipments, selectedShipmentId, onSelectShipment)
        }
    }
}

/** Leading item followed by a row per open shipment; the selected one shows a trailing marker. */
private fun androidx.compose.foundation.lazy.LazyListScope.addShipmentItems(
    shipments: List<Shipment>,
    selectedShipmentId: ShipmentId?,
    onSelectShipment: (ShipmentId) -> Unit,
) {
    item { ShipmentPickerItem(selectedShipmentId, onSelectShipment) }
    // Keys are the shipment ids' strings, so each row keeps its place and state when the list
    // changes.
    items(
        shipments,
        key = { it.id.toString() },
    ) { shipment ->
        val isSelected = selectedShipmentId != null && shipment.id == selectedShipmentId
        ListItem(
            headlineContent = { shipmentHeadline(shipment) },
            supportingContent = { shipmentSupporting(shipment) },
            trailingContent = if (isSelected) {
                { Icon(Icons.Filled.Check, contentDescription = null) }
            } else {
                null
            },
            modifier = Modifier.clickable { onSelectShipment(shipment.id) },
        )
        HorizontalDivider()
    }
}

/** Spacing inside the package editor's cards. */
private object PackageEditorSpacing {
    val sm = 8.dp
    val lg = 16.dp
}

/** The overflow menu's delete entry. */
private object PackageEditorIcons {
    val menuItemText: @Composable () -> Unit = { Text(stringResource(Res.string.delete)) }
    val menuItemIcon: @Composable () -> Unit = { Icon(Icons.Filled.Delete, contentDescription = null) }
}

/**
 * Tonal button wrapper used by the section cards' edit and camera actions.
 */
@Composable
private fun IconButtonContainer(onClick: () -> Unit, content: @Composable () -> Unit) {
    FilledTonalIconButton(onClick = onClick, content = content)
}

/**
 * Overflow menu: delete closes the menu and opens the confirmation dialog; print closes the menu,
 * then calls onPrint.
 */
@Composable
private fun ColumnScope.MoreOptionsMenuContent(menuVisible: MutableState<Boolean>, deleteDialogVisible: MutableState<Boolean>, onPrint: () -> Unit) {
    MenuItem(menuVisible, deleteDialogVisible)
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.print)) },
        onClick = { menuVisible.value = false; onPrint() },
        leadingIcon = { Icon(Icons.Filled.Print, contentDescription = null) },
    )
}

/** Leading row of the shipment picker: the package's current shipment, or none. */
@Composable
private fun ShipmentPickerItem(selectedShipmentId: ShipmentId?, onSelectShipment: (ShipmentId) -> Unit) {
    // Display-only row with no click handler. It shows the selected id's string, or the
    // no-shipments text when there is none.
    ListItem(
        headlineContent = { Text(stringResource(Res.string.change_shipment)) },
        supportingContent = { Text(selectedShipmentId?.toString() ?: stringResource(Res.string.noShipments)) },
    )
}

/**
 * Headline and status name of a shipment row, each kept to one line.
 */
@Composable
private fun shipmentHeadline(shipment: Shipment) {
    Text(shipment.number, maxLines = 1)
}

@Composable
private fun shipmentSupporting(shipment: Shipment) {
    Text(shipment.status.name, maxLines = 1)
}
