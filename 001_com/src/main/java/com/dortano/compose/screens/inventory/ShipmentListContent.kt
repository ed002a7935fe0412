/*
 * Lays out the shipments tab inside the parent column. It shows either a centred empty placeholder
 * or a clickable, keyed list of the view model's shipments. A bottom bar with a floating button
 * always follows. That button's click calls viewModel.cancelShipment, and a row click passes the
 * shipment's id to navigateToShipment.
 */
package com.dortano.compose.screens.inventory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dortano.core.common.util.DateFormatter.formatDate
import com.dortano.core.model.ShipmentId

/**
 * The inventory's shipments tab: the account's shipments and a button that makes a
 * new shipment and opens it.
 */
@Composable
internal fun ColumnScope.ShipmentListContent(viewModel: InventoryViewModel, navigateToShipment: (ShipmentId) -> Unit) {
    // The initial value is an empty list, so the empty placeholder shows until the flow first
    // emits.
    val shipments by viewModel.shipments.collectAsState(emptyList())
    if (shipments.isEmpty()) {
        // Both branches take weight 1f from the ColumnScope receiver, so they fill the height left
        // over and keep the bottom bar at the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ShipmentListScreenSingletons.emptyIconLambda()
            ShipmentListScreenSingletons.headerTextLambda()
        }
    } else {
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // LazyColumn requires unique keys, so two shipments sharing a key would fail. The
            // headline drops null parts: number "S1" with buyer "B" gives "S1 · B", and with no
            // buyer just "S1".
            items(shipments, key = { it.key }) { shipment ->
                ListItem(
                    headlineContent = { Text(listOfNotNull(shipment.number, shipment.buyer?.name).joinToString(" · ")) },
                    modifier = Modifier.clickable { navigateToShipment(shipment.id) },
                    overlineContent = { shipment.date?.let { Text(formatDate(it)) } },
                    supportingContent = { Text(shipment.status.name) },
                    leadingContent = ShipmentListScreenSingletons.listIconLambda,
                    trailingContent = ShipmentListScreenSingletons.trailingIconLambda,
                )
            }
        }
    }
    // Drawn after either branch, so the bar shows whether or not the list is empty.
    BottomAppBar(
        actions = ShipmentListScreenSingletons.rowScopeLambda,
        floatingActionButton = {
            FloatingActionButton(onClick = viewModel::cancelShipment) {
                // With no content description, screen readers get no label for this button.
                Icon(Icons.Default.Add, contentDescription = null)
            }
        },
    )
}
