/*
 * Draws a card that summarises the chosen shipment, and a dialog that lists shipments for picking
 * one, with a first row that clears the choice. Both composables take all their data and callbacks
 * as parameters and keep no state of their own. The caller must hold the chosen id, decide when
 * the dialog is shown, and react to the card's button and the dialog's onSelect and onDismiss.
 * SelectedMark is the shared check icon that marks the current choice in the dialog.
 */
package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.CancelButton
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.action_change
import com.dortano.compose.generated.resources.action_select
import com.dortano.compose.generated.resources.label_no_shipment
import com.dortano.compose.generated.resources.label_no_shipment_hint
import com.dortano.compose.generated.resources.label_shipment
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentId
import org.jetbrains.compose.resources.stringResource

@Suppress("NullableToStringCall")
@Composable
private fun PackageShipmentSection(shipment: Shipment?, onSelectShipment: () -> Unit) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column only the width the button leaves over, so the button
            // keeps its full size and a long summary is cut with an ellipsis instead.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.label_shipment),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
                // A null shipment shows the "no shipment" label in the muted variant colour
                // instead of a summary.
                if (shipment != null) {
                    Text(
                        text =
                            buildString {
                                append(shipment.number)
                                shipment.date?.let { append(" | $it") }
                                shipment.buyer?.let { append(" | ${it.name}") }
                            },
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    Text(
                        text = stringResource(Res.string.label_no_shipment),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            FilledTonalButton(
                onClick = onSelectShipment,
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
            ) {
                // The same callback runs either way; only the label changes, to select when
                // nothing is chosen and to change otherwise.
                Text(
                    text =
                        stringResource(
                            if (shipment == null) Res.string.action_select else Res.string.action_change,
                        ),
                )
            }
        }
    }
}

@Composable
private fun ShipmentPickerDialog(
    shipments: List<Shipment>,
    selectedId: ShipmentId?,
    onSelect: (ShipmentId?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is left empty because tapping a row reports the choice at once through
    // onSelect; the only button is cancel, which calls onDismiss like a tap outside.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            CancelButton(onDismiss)
        },
        text = {
            LazyColumn {
                // Entry that clears the shipment selection
                item {
                    // This row is marked when selectedId is null, and tapping it passes null to
                    // onSelect to clear the shipment.
                    ListItem(
                        headlineContent = { Text(text = stringResource(Res.string.label_no_shipment)) },
                        supportingContent = { Text(text = stringResource(Res.string.label_no_shipment_hint)) },
                        trailingContent = SelectedMark.takeIf { selectedId == null },
                        modifier = Modifier.clickable { onSelect(null) },
                    )
                    // Each row is followed by a divider, so the last shipment also ends with one.
                    HorizontalDivider()
                }
                // LazyColumn requires every key to be unique, so two shipments with the same key
                // would fail here. Stable keys let rows keep their identity when the list changes.
                items(shipments, key = { it.key }) { shipment ->
                    ListItem(
                        headlineContent = { Text(text = shipment.number) },
                        trailingContent = SelectedMark.takeIf { shipment.id == selectedId },
                        modifier = Modifier.clickable { onSelect(shipment.id) },
                    )
                    // The check mark appears on every row whose id equals selectedId; the dialog
                    // does not close itself, so the caller must dismiss it after a selection if
                    // that is wanted.
                    HorizontalDivider()
                }
            }
        },
    )
}

/** The check mark on the picker's chosen row. */
private val SelectedMark: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.CheckCircle,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.primary,
    )
}
