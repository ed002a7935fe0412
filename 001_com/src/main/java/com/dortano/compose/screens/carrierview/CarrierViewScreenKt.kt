/*
 * Renders one carrier's detail view from two view-model flows: `detail`, which holds the carrier
 * or null, and `entries`, which holds its shipments. The top-level screen collects `detail` once
 * and uses it for the title. It passes that same `State` down to the body, so both read one value.
 * The body collects `entries` and chooses between `EmptyState` and the content. The content shows
 * the name and then a card of clickable shipment rows. Navigation leaves the screen only through
 * the callbacks it is given.
 */
package com.dortano.compose.screens.carrierview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.carrieradd_bol_label
import com.dortano.compose.generated.resources.carrieradd_label
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.components.EmptyState
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.util.DateFormatter.formatDate
import com.dortano.core.model.Carrier
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentId
import org.jetbrains.compose.resources.stringResource

/**
 * Detail screen for a single carrier — shows its name, linked BOLs, and an edit
 * action in the TopBar.
 *
 * While the carrier has not been loaded yet, the title falls back to a generic label
 * and the body shows an empty state.
 */
@Composable
public fun CarrierViewScreen(
    viewModel: DetailViewModel,
    editCarrier: () -> Unit,
    viewBol: (id: ShipmentId) -> Unit,
    navigateBack: () -> Unit,
) {
    // Because the initial value is null, the first composition always shows the fallback title and
    // `EmptyState` until `detail` emits.
    val carrierState = viewModel.detail.collectAsState(initial = null)
    val carrier = unwrapCarrier(carrierState)
    ScreenScaffold(
        title = carrier?.name ?: stringResource(Res.string.carrieradd_label),
        navigateBack = navigateBack,
        actions = {
            IconButton(onClick = editCarrier) {
                // With a null content description, accessibility services get no label for this
                // edit button.
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        },
    ) {
        // The body receives the `State` itself rather than its value, so `detail` is collected
        // only once, here.
        CarrierViewBody(viewModel = viewModel, viewBol = viewBol, carrierState = carrierState)
    }
}

@Composable
private fun ColumnScope.CarrierViewBody(
    viewModel: DetailViewModel,
    viewBol: (id: ShipmentId) -> Unit,
    carrierState: State<Carrier?>,
) {
    // `entries` is collected only inside the body and starts as an empty list, so the card shows
    // just its heading until shipments arrive.
    val bolState = viewModel.entries.collectAsState(initial = emptyList())
    val carrier = unwrapCarrier(carrierState)
    // A null carrier hides the shipment list entirely, even if `entries` has already emitted rows.
    if (carrier == null) {
        EmptyState()
    } else {
        CarrierViewContent(carrier = carrier, bols = unwrapBols(bolState), viewBol = viewBol)
    }
}

@Composable
private fun CarrierViewContent(
    carrier: Carrier,
    bols: List<Shipment>,
    viewBol: (id: ShipmentId) -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            modifier = Modifier.padding(horizontal = screenPadding()),
            text = carrier.name,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The horizontal content padding uses `screenPadding()`, the same value as the name text,
        // so the card lines up with the headline.
        SpacedColumn(
            contentPadding = PaddingValues(horizontal = screenPadding()),
        ) {
            BolCard(bols = bols, viewBol = viewBol)
        }
    }
}

/**
 * Calling this inside a composable reads `state.value`, which makes the caller recompose whenever
 * the flow emits a new carrier.
 */
private fun unwrapCarrier(state: State<Carrier?>): Carrier? = state.value

private fun unwrapBols(state: State<List<Shipment>>): List<Shipment> = state.value

@Composable
private fun ColumnScope.BolCard(
    bols: List<Shipment>,
    viewBol: (id: ShipmentId) -> Unit,
) {
    OutlinedCard {
        BolList(bols = bols, viewBol = viewBol)
    }
}

@Composable
private fun ColumnScope.BolList(
    bols: List<Shipment>,
    viewBol: (id: ShipmentId) -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.carrieradd_bol_label),
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Each shipment becomes one row, and tapping a row passes that shipment's id to `viewBol`.
        // An empty list renders only the heading and spacer. The overline holds a formatted date
        // only when `date` is non-null; otherwise `let` emits nothing and the slot stays blank.
        bols.forEach { shipment ->
            ListItem(modifier = Modifier
                .clickable { viewBol(shipment.id) },
                headlineContent = { Text(text = shipment.number) },
                overlineContent = {
                    shipment.date?.let { date ->
                        Text(text = formatDate(date))
                    }
                },
            )
        }
    }
}
