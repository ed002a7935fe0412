/*
 * Shows a commodity inventory screen built from the view model's state flow. Until the state is
 * loaded, the screen shows an empty message. Once loaded, CommodityInventoryContent lists the
 * loose inventory weight with its unit, a reconcile button and a clickable package list. A create
 * button below the content is always shown and calls the view model's createPackage. Navigation
 * requests arrive as events in the state's events list, and the screen handles only the first one
 * each time that list changes.
 */
package com.dortano.compose.screens.commodityinventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.createTitle
import com.dortano.compose.generated.resources.emptyMessage
import com.dortano.compose.generated.resources.formTitle
import com.dortano.compose.generated.resources.inventorySummary
import com.dortano.compose.generated.resources.packagesHeading
import com.dortano.compose.generated.resources.reconcileAction
import com.dortano.compose.generated.resources.section_title
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.PackageList
import com.dortano.compose.components.ScreenScaffold
import com.dortano.core.common.value.format
import com.dortano.core.model.PackageId
import com.dortano.core.model.ShipmentPackage
import org.jetbrains.compose.resources.stringResource

/**
 * Composable wrapper for the commodity inventory screen.
 */
@Composable
fun CommodityInventoryScreen(
    viewModel: CommodityInventoryViewModel,
    navigateToPackage: (PackageId) -> Unit,
    navigateToReconcile: () -> Unit,
    navigateBack: () -> Unit
) {
    // Reading value from collectAsState makes this composable recompose whenever the state flow
    // emits.
    val uiState = viewModel.state.collectAsState().value

    // The title resource is formatted with uiState.name, and navigateBack is passed to the
    // scaffold.
    ScreenScaffold(stringResource(Res.string.formTitle, uiState.name), navigateBack) {
        if (uiState.loaded) {
            // Weight 1f lets the content take whatever space the ActionButton leaves, so the
            // button stays visible however long the list is.
            CommodityInventoryContent(
                uiState = uiState,
                navigateToPackage = navigateToPackage,
                navigateToReconcile = navigateToReconcile,
                modifier = Modifier.weight(1f),
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = stringResource(Res.string.emptyMessage),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(16.dp),
                )
            }
        }
        // Keying remember on viewModel keeps the same click lambda across recompositions, so
        // ActionButton gets a new callback only if the view model changes.
        val onCreate = remember(viewModel) { { viewModel.createPackage() } }
        ActionButton(
            { Text(stringResource(Res.string.createTitle)) },
            onCreate
        )
    }

    // The effect restarts whenever the events list changes by equality. It handles at most one
    // event per run, starting from the head of the list.
    LaunchedEffect(uiState.events) {
        uiState.events.firstOrNull()?.let { event ->
            when (event) {
                is InventoryEvent.NavigateToPackage -> {
                    navigateToPackage(event.packageId)
                    // The event is removed only after navigation has been requested. When the view
                    // model drops it, the list changes and the effect runs again for the next
                    // event.
                    viewModel.removePackage(event)
                }
            }
        }
    }
}

@Composable
fun CommodityInventoryContent(
    uiState: CommodityInventoryUiState,
    navigateToPackage: (PackageId) -> Unit,
    navigateToReconcile: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(Res.string.section_title),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineSmall,
        )

        val formattedWeight = uiState.looseInventory.format()
        val unit = uiState.unitOfMeasure

        // The summary string takes two arguments, the formatted weight and the unit's toString
        // text.
        Text(
            text = stringResource(Res.string.inventorySummary, formattedWeight, unit.toString()),
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        Button(onClick = navigateToReconcile) {
            Text(stringResource(Res.string.reconcileAction))
        }

        Text(
            text = stringResource(Res.string.packagesHeading),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineSmall,
        )
        // Package clicks are reduced to the package id. The lambda is rebuilt only when
        // navigateToPackage changes.
        val onPackageClick = remember(navigateToPackage) {
            { pkg: ShipmentPackage -> navigateToPackage(pkg.id) }
        }
        // Inside the Column, weight 1f gives the list the height left after the headings, summary
        // and button. showStatus is set to true.
        PackageList(
            modifier = Modifier.weight(1f),
            packages = uiState.packages,
            onClick = onPackageClick,
            showStatus = true
        )
    }
}
