/*
 * Shows the till stations as a list of cards and lets users who can manage stations add or edit
 * one in a dialog. The screen reads the view model's station list, the station bound to this
 * device and the manage flag, and holds one nullable draft that decides whether the dialog is
 * open. The Add button and each card's Edit button set that draft. The dialog then works on its
 * own copy and hands the finished draft back on Save. A null draft id sends the result to
 * saveStation with a fresh random id; any other id sends it to updateStation.
 */
package com.dortano.compose.screens.tillstations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.CheckboxSetting
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.invalid_price
import com.dortano.compose.generated.resources.till_station_active
import com.dortano.compose.generated.resources.till_station_bind_to_device
import com.dortano.compose.generated.resources.till_station_default
import com.dortano.compose.generated.resources.till_station_mode_shared
import com.dortano.compose.generated.resources.till_station_mode_single_user
import com.dortano.compose.generated.resources.till_station_ownership_mode
import com.dortano.compose.generated.resources.till_stations_title
import com.dortano.compose.session.ui.detectKeyActivity as reportActivity
import com.dortano.compose.session.ui.rememberSessionActivityReporter as rememberActivityNotifier
import com.dortano.compose.util.LocalLocation
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneyFormatter.parseOrNull as parseMoney
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStation
import com.dortano.core.model.till.TillStationId
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource

@Composable
fun TillStationsScreen(
    viewModel: TillStationsViewModel,
    navigateBack: () -> Unit,
) {
    // Each collected flow recomposes the screen when the view model emits, so the list and the
    // bound marker follow saved changes without any refresh code here.
    val stations by viewModel.stations.collectAsState()
    val selectedStationId by viewModel.selectedStationId.collectAsState()
    // The manage flag gates the Add button and, through stationListContent, every card's Edit
    // button.
    val shouldShowAddButton by viewModel.canManage.collectAsState()
    val location = LocalLocation.current

    // Null means no dialog. Any non-null draft both opens the dialog and seeds its fields, so
    // opening and closing is only a matter of setting or clearing this value.
    var editingDraft by remember { mutableStateOf<StationDraft?>(null) }

    ScreenScaffold(
        title = stringResource(Res.string.till_stations_title),
        navigateBack = navigateBack,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
        ) {
            // Weight 1 lets the list take the height left over, so the Add button below stays on
            // screen however many stations there are.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The lambda writes straight into editingDraft, so pressing Edit on a row opens
                // the dialog for that row.
                stationListContent(
                    stations = stations,
                    selectedStationId = selectedStationId,
                    setEditingDraft = { editingDraft = it },
                    showAddButton = shouldShowAddButton,
                    scope = this,
                )
            }
            if (shouldShowAddButton) {
                // Starts a blank draft. The button is disabled while no location is known, because
                // Save for a new station also skips the call without one.
                Button(
                    onClick = {
                        editingDraft = StationDraft(null, "", OwnershipMode.SHARED, true, "0", false, true)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = location != null,
                ) { Text("Add station") }
            }
        }
    }

    // The dialog shows while a draft exists and closes on Cancel, dismiss or Save. A price that
    // does not parse is saved as Money.ZERO. A null id means the draft is a new station, so Save
    // calls saveStation; otherwise it calls updateStation.
    editingDraft?.let { draft ->
        StationEditDialog(
            draft = draft,
            onDismiss = { editingDraft = null },
            onConfirm = { result ->
                val priceCents = parseMoney(result.price) ?: Money.ZERO
                when (val id = result.id) {
                    null -> {
                        // Adding needs the current location; without one nothing is saved.
                        if (location != null) {
                            // A new Uuid is made only at confirm time, so cancelling a new station
                            // never uses an id. No active flag is passed here.
                            viewModel.saveStation(
                                Uuid.random(), result.name, result.mode, result.boundToThisDevice,
                                priceCents, result.isDefault,
                            )
                        }
                    }
                    else -> viewModel.updateStation(
                        id, result.name, result.mode, result.boundToThisDevice,
                        priceCents, result.isDefault, result.active,
                    )
                }
                editingDraft = null
            },
        )
    }
}

/**
 * Adds one lazy item per station to the given list scope. It is a plain function rather than a
 * composable; the composable content is supplied to items.
 */
private fun stationListContent(
    stations: List<TillStation>,
    selectedStationId: TillStationId?,
    setEditingDraft: (StationDraft?) -> Unit,
    showAddButton: Boolean,
    scope: LazyListScope,
) {
    // Keys let a row keep its identity when the list changes order. LazyColumn throws if two
    // stations share a key, so each key must be unique within the list.
    scope.items(
        items = stations,
        key = { it.key },
    ) { station ->
        val boundToThisDevice = selectedStationId != null &&
            station.id == selectedStationId
        // Only the card whose id equals the selected id is marked as bound. When nothing is
        // selected, no card is bound.
        StationRow(
            station = station,
            boundToThisDevice = boundToThisDevice,
            onEdit = if (showAddButton) {
                { setEditingDraft(StationDraft.from(station, boundToThisDevice)) }
            } else {
                // A null onEdit tells StationRow to leave out the Edit button, so users who cannot
                // manage stations see a read-only list.
                null
            },
        )
    }
}

@Composable
private fun StationRow(
    station: TillStation,
    boundToThisDevice: Boolean,
    onEdit: (() -> Unit)?,
) {
    // Each row shows the name, then the mode as the raw enum name (for example SINGLE_USER), then
    // markers that appear only when they apply.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the name take the free width, which pushes the Edit button to the
                // right edge.
                Text(
                    station.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (onEdit != null) {
                    OutlinedButton(onClick = onEdit) {
                        Text("Edit")
                    }
                }
            }
            Text("Mode: ${station.ownershipMode.name}")
            if (boundToThisDevice) Text("Bound to this device")
            if (!station.isActive) Text("Inactive")
        }
    }
}

@Composable
private fun StationEditDialog(
    draft: StationDraft,
    onDismiss: () -> Unit,
    onConfirm: (StationDraft) -> Unit,
) {
    // remember has no key, so the copy is taken once when the dialog enters composition. Clearing
    // editingDraft removes the dialog, so the next open starts from the new draft.
    var state by remember { mutableStateOf(draft) }
    // Typing in the text fields counts as user activity for the session.
    val onActivity = rememberActivityNotifier()
    // Save passes the whole edited copy to onConfirm. It stays disabled while the name is blank or
    // the price text is invalid, so a confirmed draft has a non-blank name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(state) },
                enabled = state.name.isNotBlank() && state.isPriceValid,
            ) { Text("Save") }
        },
        modifier = Modifier.reportActivity(onActivity),
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Till station") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the two text fields call onActivity directly. Mode and checkbox changes
                // rely on the dialog-wide reportActivity modifier.
                OutlinedTextField(
                    value = state.name,
                    onValueChange = {
                        onActivity()
                        state = state.copy(name = it)
                    },
                    label = { Text("Name") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(Res.string.till_station_ownership_mode))
                // The two options are mutually exclusive because each is selected only when the
                // draft mode equals its own value, and choosing one writes that value.
                OwnershipModeOption(
                    label = stringResource(Res.string.till_station_mode_shared),
                    selected = state.mode == OwnershipMode.SHARED,
                    onSelect = { state = state.copy(mode = OwnershipMode.SHARED) },
                )
                OwnershipModeOption(
                    label = stringResource(Res.string.till_station_mode_single_user),
                    selected = state.mode == OwnershipMode.SINGLE_USER,
                    onSelect = { state = state.copy(mode = OwnershipMode.SINGLE_USER) },
                )
                // Sets boundToThisDevice in the draft. The screen passes this value to both
                // saveStation and updateStation.
                CheckboxSetting(
                    label = stringResource(Res.string.till_station_bind_to_device),
                    checked = state.boundToThisDevice,
                    onCheckedChange = { state = state.copy(boundToThisDevice = it) },
                )
                // The price stays raw text while typing, so partial input is kept, flagged through
                // isError and explained in the supporting text until it becomes valid.
                OutlinedTextField(
                    value = state.price,
                    onValueChange = {
                        onActivity()
                        state = state.copy(price = it)
                    },
                    label = { Text("Price") },
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = {
                        if (!state.isPriceValid) {
                            Text(stringResource(Res.string.invalid_price))
                        }
                    },
                    isError = !state.isPriceValid,
                )
                // Sets isDefault in the draft; it is sent for both new and existing stations.
                CheckboxSetting(
                    label = stringResource(Res.string.till_station_default),
                    checked = state.isDefault,
                    onCheckedChange = { state = state.copy(isDefault = it) },
                )
                // The active switch appears only for existing stations. saveStation takes no active
                // flag, so a new station's draft value is never used.
                if (state.id != null) {
                    CheckboxSetting(
                        label = stringResource(Res.string.till_station_active),
                        checked = state.active,
                        onCheckedChange = { state = state.copy(active = it) },
                    )
                }
            }
        },
    )
}

@Composable
private fun OwnershipModeOption(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row and the radio button both call onSelect, so a tap anywhere on the line chooses
    // the option. Choosing the mode that is already selected writes the same value again.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}
