/*
 * Builds the inventory screen: a top bar, a three-tab row and, below it, the content of the chosen
 * tab, fed by flows collected from InventoryViewModel. The packages tab lists ShipmentPackage
 * items and offers a create button. The shipments tab is delegated to ShipmentListContent, and the
 * inventory tab draws a table of InventoryRow values. Leaving the screen goes through the
 * callbacks passed in, either from clicks or from a queue of pending targets in the view model
 * that is handled one entry at a time. A filter dialog edits a local draft of PackageFilters and
 * hands it to the view model only on confirm.
 */
package com.dortano.compose.screens.inventory

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.ConfirmButton
import com.dortano.compose.components.AppTopBar
import com.dortano.compose.components.CategorySelectorWithAny
import com.dortano.compose.components.CommoditySelectorWithAny
import com.dortano.compose.components.CheckboxSetting
import com.dortano.compose.components.PackageList
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.components.rememberScrollbarAdapter
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity
import com.dortano.compose.generated.resources.create_package
import com.dortano.compose.generated.resources.inventory
import com.dortano.compose.generated.resources.loading
import com.dortano.compose.generated.resources.net_weight
import com.dortano.compose.generated.resources.packages
import com.dortano.compose.generated.resources.shipments
import com.dortano.compose.generated.resources.status
import com.dortano.compose.generated.resources.total_value
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.util.LocalWindowInfo
import com.dortano.compose.util.scrollbarStyle
import com.dortano.core.common.value.toStringFull
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentPackage
import com.seanproctor.datatable.DataColumn
import com.seanproctor.datatable.material3.DataTable
import com.seanproctor.datatable.rememberDataTableState
import kotlin.uuid.ExperimentalUuidApi
import org.jetbrains.compose.resources.stringResource

/**
 * Holds only the tab index and the dialog flag itself; all data comes from viewModel flows, and
 * every navigation away from the screen goes through the three navigation callbacks.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class, ExperimentalUuidApi::class)
@Composable
fun InventoryScreen(
    viewModel: InventoryViewModel,
    commoditySelected: (CommodityId) -> Unit,
    navigateToPackage: (PackageId) -> Unit,
    navigateToShipment: (ShipmentId) -> Unit,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType
) {
    // rememberSaveable keeps the chosen tab and the dialog flag across configuration changes and
    // recreation, so a rotation does not jump back to the packages tab.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var showFilters by rememberSaveable { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        // The filter action is added to the top bar only while the packages tab is selected; the
        // other tabs show no filter button.
        AppTopBar(stringResource(Res.string.inventory), railState, suiteType) {
            if (selectedTab == 0) {
                IconButton(onClick = { showFilters = true }) {
                    Icon(Icons.Default.FilterList, contentDescription = null)
                }
            }
        }
        // Titles are listed in the same order the when below dispatches on, so the index from
        // forEachIndexed is also the tab id; reordering this list without the when would show the
        // wrong content under a tab.
        PrimaryTabRow(selectedTabIndex = selectedTab) {
            listOf(
                stringResource(Res.string.packages),
                stringResource(Res.string.shipments),
                stringResource(Res.string.inventory)
            ).forEachIndexed { index, title ->
                Tab(
                    selected = index == selectedTab,
                    onClick = { selectedTab = index },
                    text = { Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1) }
                )
            }
        }
        // Tabs: 0 = packages, 1 = shipments, 2 = inventory
        when (selectedTab) {
            0 -> {
                // Starts from an empty list, so until detailItems emits, the list renders with no
                // packages rather than a loading text.
                val shipmentPackages by viewModel.detailItems.collectAsState(emptyList())
                // this is the enclosing ColumnScope, passed on so the list can take a weight
                // inside this Column.
                PackageListContent(
                    this,
                    shipmentPackages,
                    onPackageClicked = { navigateToPackage(it.id) },
                    onCreatePackageClicked = { viewModel.createDefaultAccount() }
                )
            }
            1 -> ShipmentListContent(viewModel, navigateToShipment)
            2 -> {
                // Collected with null as the initial value so InventoryContent can tell not yet
                // loaded (null, loading text) apart from an empty inventory (a table with no
                // rows).
                val inventory by viewModel.inventoryItems.collectAsState(null)
                InventoryContent(inventory, onRowClicked = { commoditySelected(it.commodityId) })
            }
        }
    }

    // Handle the first pending navigation request, then remove it from the queue
    val navigationTargets by viewModel.pendingOperations.collectAsState()
    // Only the head of the queue is acted on; for an empty list this is null and the effect does
    // nothing.
    val navigationTarget = navigationTargets.firstOrNull()
    // Keyed on the head target: when it changes, a new run starts, so after the removal below, the
    // next queued target, if any, becomes the key and is handled in turn.
    LaunchedEffect(navigationTarget) {
        navigationTarget?.let { target ->
            when (target) {
                is NavigationTarget.NavigateToPackage -> navigateToPackage(target.packageId)
                is NavigationTarget.NavigateToShipment -> navigateToShipment(target.shipmentId)
            }
            // Removal comes after the navigation call; without it the same target would stay at
            // the head, the key would not change and the rest of the queue would never be handled.
            viewModel.removePendingOperation(target)
        }
    }

    // The dialog is shown whenever showFilters is true, whatever tab is selected, and its flows
    // are collected only while it is shown.
    if (showFilters) {
        val currentFilters by viewModel.filterState.collectAsState()
        val categories by viewModel.accountItems.collectAsState(emptyList())
        val commodities by viewModel.packages.collectAsState(emptyList())
        // setFilters is a function reference, so confirming the dialog writes straight to the view
        // model.
        PackageFiltersDialog(
            filters = currentFilters,
            setFilters = viewModel::setFilters,
            categories = categories,
            commodities = commodities,
            onDismiss = { showFilters = false }
        )
    }
}

/**
 * Shows a loading text while inventory is null, otherwise a three-column DataTable with one
 * clickable row per InventoryRow and scrollbars bound to the table's own scroll states.
 */
@Composable
private fun InventoryContent(inventory: List<InventoryRow>?, onRowClicked: (InventoryRow) -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (inventory == null) {
            Text(text = stringResource(Res.string.loading), modifier = Modifier.padding(16.dp).align(Alignment.Center))
        } else {
            // The same tableState drives the table and both scrollbars, so the bars track the
            // table's scrolling in both directions.
            val tableState = rememberDataTableState()
            // Below the 600 width breakpoint the table gets 80.dp of bottom padding; at 600 and
            // above it gets none.
            DataTable(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = screenPadding(),
                        end = screenPadding(),
                        bottom = if (LocalWindowInfo.current.windowSizeClass.isWidthAtLeastBreakpoint(600)) 0.dp else 80.dp
                    ),
                columns = listOf(
                    DataColumn { Text(stringResource(Res.string.commodity)) },
                    DataColumn(Alignment.CenterEnd) { Text(stringResource(Res.string.net_weight)) },
                    DataColumn(Alignment.CenterEnd) { Text(stringResource(Res.string.total_value)) }
                ),
                state = tableState
            ) {
                // Rows keep the order of the inventory list as given; nothing is sorted here.
                inventory.forEach { data ->
                    row {
                        // A row click reports the whole InventoryRow; the caller maps it to its
                        // commodityId.
                        onClick = { onRowClicked(data) }
                        cell { Text(text = data.commodityName) }
                        cell { Text(text = data.looseWeight.toStringFull()) }
                        // This cell shows looseWeight plus packagedWeight, so 2 and 3 give 5,
                        // formatted with toStringFull.
                        cell { Text(text = (data.looseWeight + data.packagedWeight).toStringFull()) }
                    }
                }
            }
            // Both scrollbars are aligned inside the Box over the table's edges rather than laid
            // out beside it.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(tableState.verticalScrollState),
                style = scrollbarStyle(),
                modifier = Modifier.fillMaxHeight().align(Alignment.CenterEnd)
            )
            HorizontalScrollbar(
                adapter = rememberScrollbarAdapter(tableState.horizontalScrollState),
                style = scrollbarStyle(),
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Lays out the package list with each package's status shown and, under it, a bottom bar whose
 * floating button triggers onCreatePackageClicked.
 */
@Composable
private fun PackageListContent(
    scope: ColumnScope,
    packages: List<ShipmentPackage>,
    onPackageClicked: (ShipmentPackage) -> Unit,
    onCreatePackageClicked: () -> Unit
) {
    val windowSizeClass = LocalWindowInfo.current.windowSizeClass
    // Modifier.weight exists only in ColumnScope, hence the with(scope); the list takes the height
    // left over after the BottomAppBar, which keeps the bar at the bottom.
    PackageList(
        packages = packages,
        onClick = onPackageClicked,
        modifier = with(scope) { Modifier.weight(1f) },
        contentPaddingValues = if (windowSizeClass.isWidthAtLeastBreakpoint(600)) {
            // Windows 600 wide and up get horizontal padding only; narrower ones also get 80.dp at
            // the bottom.
            PaddingValues(horizontal = screenPadding())
        } else {
            PaddingValues(start = screenPadding(), end = screenPadding(), bottom = 80.dp)
        },
        showStatus = true
    )
    BottomAppBar(
        actions = {
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(stringResource(Res.string.create_package)) },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = onCreatePackageClicked
            )
        }
    )
}

/**
 * Edits a local copy of filters and applies it through setFilters only when confirm is pressed;
 * dismissing closes the dialog without calling setFilters.
 */
@Composable
private fun PackageFiltersDialog(
    filters: PackageFilters,
    setFilters: (PackageFilters) -> Unit,
    categories: List<Category>,
    commodities: List<Commodity>,
    onDismiss: () -> Unit
) {
    // Each draft is keyed on its own field of filters, so if the view model's filters change while
    // the dialog is open, that draft resets to the new value.
    var selectedCategoryUuid by remember(filters.categoryId) {
        mutableStateOf(filters.categoryId)
    }
    var selectedCommodityUuid by remember(filters.commodityId) {
        mutableStateOf(filters.commodityId)
    }
    var selectedStatuses by remember(filters.status) {
        mutableStateOf(filters.status)
    }

    AlertDialog(
        text = {
            SpacedColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(16.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = stringResource(Res.string.status))
                    // One checkbox per PackageStatus entry, labelled with the entry's toString.
                    PackageStatus.entries.forEach { status ->
                        CheckboxSetting(
                            label = status.toString(),
                            checked = status in selectedStatuses,
                            onCheckedChange = { isChecked ->
                                selectedStatuses = if (isChecked) {
                                    // Checking adds the status to the draft and unchecking removes
                                    // it; the draft value is replaced rather than mutated, so the
                                    // state write triggers recomposition.
                                    selectedStatuses + status
                                } else {
                                    selectedStatuses - status
                                }
                            }
                        )
                    }
                    CategorySelectorWithAny(
                        categories = categories,
                        selectedId = selectedCategoryUuid,
                        onChange = {
                            // A different category invalidates the chosen commodity
                            if (selectedCategoryUuid != it) {
                                // Choosing the same category again leaves the commodity as it was;
                                // only a real change clears it.
                                selectedCategoryUuid = it
                                selectedCommodityUuid = null
                            }
                        }
                    )

                    // With no category chosen, every commodity is offered; otherwise only those
                    // whose categoryId equals the chosen one, so choosing category A hides the
                    // commodities of category B.
                    CommoditySelectorWithAny(
                        commodities = if (selectedCategoryUuid == null) {
                            commodities
                        } else {
                            commodities.filter { it.categoryId == selectedCategoryUuid }
                        },
                        selectedId = selectedCommodityUuid,
                        onChange = { selectedCommodityUuid = it }
                    )
                }
            }
        },
        confirmButton = {
            ConfirmButton(
                onClick = {
                    setFilters(PackageFilters(selectedStatuses, selectedCategoryUuid, selectedCommodityUuid))
                    onDismiss()
                }
            )
        },
        onDismissRequest = onDismiss,
    )
}
