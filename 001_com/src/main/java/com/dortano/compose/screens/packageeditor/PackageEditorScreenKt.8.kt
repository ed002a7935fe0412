package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.noShipments
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentStatus
import org.jetbrains.compose.resources.stringResource

/** Content of the shipment picker dialog: open shipments, or a notice when there are none. */
@Composable
private fun ShipmentPickerContent(
    shipments: List<Shipment>,
    selectedShipmentId: ShipmentId?,
    onSelectShipment: (ShipmentId) -> Unit,
) {
    // Only COMPLETED, CANCELLED and LOST shipments are left out; every other status counts as open
    // and can be picked.
    val openShipments = shipments.filter {
        it.status != ShipmentStatus.COMPLETED &&
            it.status != ShipmentStatus.CANCELLED &&
            it.status != ShipmentStatus.LOST
    }

    // With no open shipments only the notice is shown, so the leading item above the rows is not
    // shown either.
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
    // Keys come from the shipment id, so ids must be unique in the list, since LazyColumn rejects
    // duplicate keys.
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
        // A divider follows every row, the last one included.
        HorizontalDivider()
    }
}
