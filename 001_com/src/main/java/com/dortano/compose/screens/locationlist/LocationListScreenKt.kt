/*
 * Shows the locations of a flow as a tappable list inside a scaffold with a back action and an add
 * button. LocationListScreen places LocationListColumn in the scaffold content. That column
 * collects the view model's flow as state and passes the current list to LocationListContent,
 * which builds a lazy column whose rows come from addLocationItems. Tapping a row passes that
 * location's id to navigateToLocation, and the add button calls navigateToCreate.
 */
package com.dortano.compose.screens.locationlist

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.locationsTitle
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.core.model.Location
import com.dortano.core.model.LocationId
import org.jetbrains.compose.resources.stringResource

@Composable
fun LocationListScreen(
	viewModel: LocationListViewModel,
	navigateToLocation: (LocationId) -> Unit,
	navigateBack: () -> Unit,
	navigateToCreate: () -> Unit,
) {
	ScreenScaffold(
		title = stringResource(Res.string.locationsTitle),
		navigateBack = navigateBack,
	) {
		// LocationListColumn is a ColumnScope extension, so it can only be called here because the
		// scaffold's content lambda supplies that receiver, which it needs for weight.
		LocationListColumn(viewModel, navigateToLocation)
		ActionButton({ Icon(Icons.Default.Add, contentDescription = null) }, navigateToCreate)
	}
}

@Composable
fun LocationListContent(
	locations: List<Location>,
	navigateToLocation: (LocationId) -> Unit,
	modifier: Modifier = Modifier,
) {
	LazyColumn(modifier = modifier.fillMaxSize()) {
		addLocationItems(locations, navigateToLocation)
	}
}

private fun LazyListScope.addLocationItems(
	locations: List<Location>,
	navigateToLocation: (LocationId) -> Unit,
) {
	// Rows are keyed by Location::key, so keys must be unique in the list, and each row keeps its
	// state when the list reorders. A null contentType puts every row in the same reuse pool.
	items(
		items = locations,
		key = Location::key,
		contentType = { null },
	) { location ->
		ListItem(
			headlineContent = { Text(location.name, maxLines = 1) },
			supportingContent = location.address.address3()?.let { address ->
				@Composable { Text(address, maxLines = 1) }
			},
			modifier = Modifier.clickable { navigateToLocation(location.id) },
		)
	}
}

@Composable
private fun ColumnScope.LocationListColumn(
	viewModel: LocationListViewModel,
	navigateToLocation: (LocationId) -> Unit,
) {
	// Until the flow first emits, the state holds the empty initial list, so no rows are drawn.
	val locations by viewModel.getLocations()
		.collectAsState(initial = emptyList())

	LocationListContent(
		locations = locations,
		navigateToLocation = navigateToLocation,
		modifier = Modifier.weight(1f),
	)
}
