/*
 * Shows a screen for choosing a vehicle. A scaffold with a title and back action holds a list of
 * vehicles collected from the view model's items, plus a button that leads to vehicle creation.
 * Tapping a row hands that vehicle's id to the caller's selectedVehicle callback, so all
 * navigation goes through the callbacks passed in.
 */
package com.dortano.compose.screens.customerlist

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.addVehicle
import com.dortano.compose.generated.resources.selectVehicle
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.core.model.Vehicle
import com.dortano.core.model.VehicleId
import org.jetbrains.compose.resources.stringResource

@Composable
fun VehicleSelectScreen(
    viewModel: CustomerListViewModel,
    selectedVehicle: (VehicleId) -> Unit,
    navigateBack: () -> Unit,
    navigateToCreate: () -> Unit
) {
    ScreenScaffold(
        title = stringResource(Res.string.selectVehicle),
        navigateBack = navigateBack
    ) {
        // The weight gives the list the height left over after the button, so the button stays
        // below it however many rows there are.
        VehicleList(viewModel, selectedVehicle, Modifier.weight(1f))

        ActionButton(
            { Text(stringResource(Res.string.addVehicle)) },
            onClick = navigateToCreate
        )
    }
}

@Composable
fun VehicleList(
    viewModel: CustomerListViewModel,
    selectedVehicle: (VehicleId) -> Unit,
    modifier: Modifier = Modifier
) {
    // The list starts empty until the view model's items first emit.
    val vehicles = viewModel.items.collectAsState(listOf())
    LazyColumn(modifier = modifier.fillMaxSize()) {
        // Rows are keyed by each vehicle's key so Compose keeps row state tied to the same vehicle
        // when the list changes, and every row gets a null content type.
        items(
            vehicles.value,
            { it.key },
            { null }) {
            VehicleRow(vehicle = it) { selectedVehicle(it.id) }
        }
    }
}

@Composable
fun VehicleRow(vehicle: Vehicle, onClick: () -> Unit) {
    // Padding comes before clickable, so only the area inside the padding responds to taps: 48dp
    // minus 8dp top and bottom leaves a 32dp-tall strip.
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(48.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(vehicle.displayName)
    }
    // A divider follows every row, including the last.
    HorizontalDivider()
}
