/*
 * Shows and edits one package. PackageEditScreen collects the view model's state and the editor
 * params, and builds a scaffold whose top bar holds share, delete and save actions. It hands state
 * and view model callbacks to PackageEditContent, which lists the package's fields as selectable
 * rows and, below them, a ScaleWidget for the selected field. Which field is selected lives only
 * in that composable's remembered state, and both the rows and the widget change it. Messages go
 * to a snackbar one at a time, and a done flag from the view model takes the screen back.
 */
package com.dortano.compose.screens.packageedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.compose.LocalWindowSizeClass
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.CancelButton
import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.screens.common.SectionContentRow
import com.dortano.compose.screens.common.SectionRow
import com.dortano.compose.screens.scale.ScaleWidget
import com.dortano.compose.screens.scale.scaleWidgetStyle
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.util.formatDateTime
import com.dortano.core.common.value.toDisplayString
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity
import com.dortano.compose.generated.resources.edit_package
import com.dortano.compose.generated.resources.gross_weight
import com.dortano.compose.generated.resources.net_weight
import com.dortano.compose.generated.resources.noCommodity
import com.dortano.compose.generated.resources.notes
import com.dortano.compose.generated.resources.quantity
import com.dortano.compose.generated.resources.tare_weight
import com.dortano.core.model.PackageItem
import com.dortano.core.model.weight.WeightSystem
import com.dortano.core.model.weight.WeightUnit
import com.dortano.core.navigation.editor.ElementOption
import com.dortano.core.navigation.editor.NotesOption
import com.dortano.core.navigation.editor.PackageEditParams
import com.dortano.core.navigation.editor.PictureOption
import com.dortano.core.navigation.editor.SelectableOption
import com.dortano.core.navigation.packageedit.PackageEditUiState
import com.dortano.core.navigation.packageedit.PackageEditViewModel
import com.dortano.core.navigation.packageedit.PackageElement
import org.jetbrains.compose.resources.stringResource

@Composable
fun PackageEditScreen(
    viewModel: PackageEditViewModel,
    params: PackageEditParams,
    onBack: () -> Unit,
    onEdit: (PackageItem) -> Unit,
) {
    // Both flows are read as Compose state, so any new value recomposes the screen.
    val uiState by viewModel.uiState.collectAsState()
    val editorItems by params.editorItems.collectAsState()

    // This flag only controls whether the confirmation dialog shows; nothing is deleted until the
    // dialog is confirmed.
    var dialogShown by remember { mutableStateOf(false) }
    // Remembered so the same snackbar host survives recomposition and is shared by the scaffold
    // and the message effect.
    val snackbarHostState = remember { SnackbarHostState() }

    ScreenScaffold(
        title = stringResource(Res.string.edit_package),
        snackbarHostState = snackbarHostState,
        navigateBack = onBack,
        actions = {
            if (uiState.item?.id != null) {
                // Sharing is offered only when the loaded item has an id, so it stays hidden while
                // there is no item or its id is null.
                IconButton(onClick = { viewModel.share() }) {
                    Icon(Icons.Default.Share, contentDescription = null)
                }
            }
            IconButton(onClick = { dialogShown = true }) {
                // Delete does not act at once; it opens DeletePackageDialog below.
                Icon(Icons.Default.Delete, contentDescription = null)
            }
            IconButton(onClick = { viewModel.save() }, enabled = uiState.canSave) {
                // Save is disabled whenever the state reports canSave as false.
                Icon(Icons.Default.Check, contentDescription = null)
            }
        },
    ) {
        // These lists are not used on this screen; they pass through PackageEditContent straight
        // to ScaleWidget.
        val formItems = viewModel.formItems.collectAsState().value
        val bottomItems = viewModel.bottomItems.collectAsState().value
        PackageEditContent(
            uiState = uiState,
            formItems = formItems,
            bottomItems = bottomItems,
            params = params,
            onCommodityChanged = viewModel::setCommodity,
            onGrossChanged = viewModel::setGross,
            onTareChanged = viewModel::setTare,
            onEdit = onEdit,
            onNotesChanged = viewModel::setNotes,
            onWeightCaptured = viewModel::captureWeight,
            onBack = onBack,
            onRemovePicture = viewModel::removePicture,
        )
    }

    // Messages of the package come before those of the editor.
    val firstItem = (uiState.messages + editorItems.messages).firstOrNull()

    // Closing the dialog only clears the flag; it never navigates.
    val dismissDialog = { dialogShown = false }

    // Calls deletePackage first and then closes the dialog; the lambda itself does not navigate
    // back.
    val confirmDelete = {
        viewModel.deletePackage()
        dismissDialog()
    }

    // Only the first pending message is passed on; the callback reports a shown message to the
    // view model through onMessageShown.
    HandleMessageEffect(firstItem, snackbarHostState) { viewModel.onMessageShown(it) }

    // The effect is keyed on isDone, so it runs again each time the flag changes. It acts only
    // when the flag is true, calling consumeDone before onBack.
    LaunchedEffect(uiState.isDone) {
        if (uiState.isDone) {
            viewModel.consumeDone()
            onBack()
        }
    }

    // The dialog is part of the composition only while dialogShown is true.
    if (dialogShown) {
        DeletePackageDialog(
            onDismiss = dismissDialog,
            onConfirm = confirmDelete,
        )
    }
}

/**
 * Lays out the package summary and the scale panel from the given state. Its only state of its own
 * is which PackageElement is selected; every edit goes out through the callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PackageEditContent(
    uiState: PackageEditUiState,
    formItems: List<FormItem>,
    bottomItems: List<BottomItem>,
    params: PackageEditParams,
    onCommodityChanged: (String) -> Unit,
    onGrossChanged: (BigDecimal) -> Unit,
    onTareChanged: (BigDecimal) -> Unit,
    onEdit: (PackageItem) -> Unit,
    onNotesChanged: (String) -> Unit,
    onWeightCaptured: (PackageElement, BigDecimal, WeightUnit) -> Unit,
    onBack: () -> Unit,
    onRemovePicture: (String) -> Unit,
) {
    val item: PackageItem? = uiState.item
    // Starts at COMMODITY and survives recomposition only. If this composable leaves the
    // composition, the selection goes back to COMMODITY.
    var element by remember { mutableStateOf(PackageElement.COMMODITY) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = screenPadding(), top = 8.dp, end = screenPadding(), bottom = screenPadding()),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.End,
    ) {
        // The same size class decides whether the picture cell shows and also supplies the
        // ScaleWidget style below.
        val windowSizeClass = LocalWindowSizeClass.current
        // Whether the picture section is offered for the current window size.
        val showPicture = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact ||
            windowSizeClass.heightSizeClass < WindowHeightSizeClass.Medium
        // With the Count unit the gross field holds a quantity, so its label changes. This label
        // is also used for the gross option in the scale panel.
        val grossLabel = if (item?.unit == WeightUnit.Count) {
            stringResource(Res.string.quantity)
        } else {
            stringResource(Res.string.gross_weight)
        }

        Column(modifier = Modifier) {
            val creation = item?.createdAt
            // The creation line appears only when createdAt is not null.
            creation?.let { Text(text = "Created: " + it.formatDateTime()) }

            // A tap on the row selects COMMODITY. With no commodity name, the noCommodity text is
            // shown; the last argument passes isEditable.
            SectionRow(
                { element = PackageElement.COMMODITY },
                stringResource(Res.string.commodity),
                item?.commodityName ?: stringResource(Res.string.noCommodity),
                element == PackageElement.COMMODITY,
                Modifier.fillMaxWidth(),
                uiState.isEditable,
            )

            Spacer(modifier = Modifier.height(8.dp))

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each row takes 80.dp, and FlowRow wraps the rows onto new lines with 12.dp gaps
                // when they don't fit the width.
                SectionRow(
                    { element = PackageElement.GROSS },
                    grossLabel,
                    item?.gross?.toDisplayString() ?: "",
                    element == PackageElement.GROSS,
                    Modifier.width(80.dp),
                    uiState.isEditable,
                )

                // Only the Count unit hides tare and net. When there is no item, item?.unit is
                // null, so both rows still show, with empty values.
                if (item?.unit != WeightUnit.Count) {
                    SectionRow(
                        { element = PackageElement.TARE },
                        stringResource(Res.string.tare_weight),
                        item?.tare?.toDisplayString() ?: "",
                        element == PackageElement.TARE,
                        Modifier.width(80.dp),
                        uiState.isEditable,
                    )
                    // The net weight is shown only and cannot be selected.
                    SectionRow(
                        {},
                        stringResource(Res.string.net_weight),
                        item?.net?.toDisplayString() ?: "",
                        false,
                        Modifier.width(80.dp),
                        false,
                    )
                }

                if (showPicture) {
                    SectionContentRow(
                        { element = PackageElement.PICTURE },
                        element == PackageElement.PICTURE,
                        Modifier.width(80.dp),
                    ) {
                        // Shows how many pictures there are, or 0 when there is no item or its
                        // picture list is null.
                        Text(text = (item?.pictures?.size ?: 0).toString())
                    }
                }

                SectionRow(
                    { element = PackageElement.NOTES },
                    stringResource(Res.string.notes),
                    item?.notes ?: "",
                    element == PackageElement.NOTES,
                    Modifier.width(80.dp),
                    uiState.isEditable,
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // The scale panel is only shown for an existing package that can be edited.
        if (item != null && uiState.isEditable) {
            // The options are listed in the same order as the rows above. The tare option is left
            // out and the picture option is added under the same kinds of conditions as those
            // rows.
            val viewOptions = buildList {
                add(SelectableOption("Commodity", PackageElement.COMMODITY, onCommodityChanged))
                // This test reads the unit's system, while the rows above compare the unit with
                // WeightUnit.Count.
                val countBased = item.unit?.system == WeightSystem.Count
                // The gross value is passed as a lambda, so the option reads item.gross when it
                // needs it instead of a copy taken here.
                add(ElementOption(grossLabel, PackageElement.GROSS, onGrossChanged) { item.gross })
                if (!countBased) {
                    add(ElementOption("Tare", PackageElement.TARE, onTareChanged) { item.tare })
                }
                if (showPicture) {
                    add(PictureOption("Picture", PackageElement.PICTURE))
                }
                add(NotesOption("Notes", PackageElement.NOTES, onNotesChanged) { item.notes })
            }
            // If the selected element has no option, for example PICTURE after a resize turns
            // showPicture off, the first option (commodity) is used. The list always holds the
            // commodity option, so first() has an element to return.
            val selected = viewOptions.firstOrNull { it.element == element } ?: viewOptions.first()
            val pictures = item.pictures
            val style = scaleWidgetStyle(windowSizeClass)
            // A selection in the widget writes the same element state, so the highlighted row
            // above always matches the widget's option.
            ScaleWidget(
                viewOptions,
                selected,
                { element = it.element },
                pictures,
                style,
                params,
                formItems,
                bottomItems,
                onBack,
                onWeightCaptured,
                onEdit,
                onRemovePicture,
            )
        }
    }
}

/**
 * Asks for confirmation before deleting the package.
 */
@Composable
private fun DeletePackageDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A tap outside the dialog and the cancel button both run onDismiss; only the Delete button
    // runs onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Delete")
            }
        },
        dismissButton = {
            CancelButton(onDismiss)
        },
        title = { Text("Delete package?") },
        text = { Text("This will permanently delete the package.") },
    )
}
