package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.ScaleReadSource
import com.dortano.core.model.ShipmentPackage

private fun showConfirmMenu(state: MutableState<Boolean>) {
    state.value = true
}

private fun showMenu(state: MutableState<Boolean>) {
    state.value = true
}

private fun requestGrossFocus(grossFocusRequester: FocusRequester, tareFocusRequester: FocusRequester) {
    requestFieldFocus(grossFocusRequester, tareFocusRequester, PackageActiveField.GROSS)
}

private fun requestGrossFocusAndRead(
    grossFocusRequester: FocusRequester,
    tareFocusRequester: FocusRequester,
    scaleReadController: ScaleReadController
) {
    requestGrossFocus(grossFocusRequester, tareFocusRequester)
    // The read is tagged with the gross section and field, the same field whose focus was just
    // requested.
    scaleReadController.startReading(ScaleReadSource.GrossSection, PackageActiveField.GROSS)
}

private fun requestTareFocus(grossFocusRequester: FocusRequester, tareFocusRequester: FocusRequester) {
    requestFieldFocus(grossFocusRequester, tareFocusRequester, PackageActiveField.TARE)
}

private fun requestTareFocusAndRead(
    grossFocusRequester: FocusRequester,
    tareFocusRequester: FocusRequester,
    scaleReadController: ScaleReadController
) {
    requestTareFocus(grossFocusRequester, tareFocusRequester)
    // The read is tagged with the tare section and field, the same field whose focus was just
    // requested.
    scaleReadController.startReading(ScaleReadSource.TareSection, PackageActiveField.TARE)
}

private fun onGrossFocusChanged(
    hasFocus: Boolean,
    activeField: MutableState<PackageActiveField?>
) {
    // Losing focus leaves the active field as it was, so it still names the last focused field and
    // is never reset to null here.
    if (hasFocus) {
        activeField.value = PackageActiveField.GROSS
    }
}

private fun onTareFocusChanged(
    hasFocus: Boolean,
    activeField: MutableState<PackageActiveField?>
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
    menuSectionState: RowScope
) {
    // The buttons are emitted into the caller's row scope so they lay out in that row.
    with(menuSectionState) {
        // Alleen voor een pakket met een id.
        if (packageState.value?.id != null) {
            IconButton(
                onClick = { viewModel.cancelEdit() },
                content = { Icon(Icons.Default.Close, contentDescription = null) },
            )
        }

        // Only gross text decides the filled style; a tare value alone keeps the plain Edit
        // button.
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

        // The reset button is always enabled, even when both fields are empty.
        IconButton(
            onClick = { viewModel.resetFields() },
            enabled = true,
            content = { Icon(Icons.Default.Refresh, contentDescription = null) },
        )

        // Overflow-menu.
        val showMenu = remember { mutableStateOf(false) }
        // The Box anchors the dropdown to the overflow button; the menu state is remembered, so it
        // survives recomposition and starts closed.
        Box {
            IconButton(
                onClick = { showMenu.value = true },
                content = { Icon(Icons.Default.MoreVert, contentDescription = null) },
            )
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
            ) {
                MoreOptionsMenuContent(showMenu, itemsDialog)
            }
        }
    }
}
