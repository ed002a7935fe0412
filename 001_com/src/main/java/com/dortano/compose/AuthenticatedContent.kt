package com.dortano.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation3.ui.NavDisplay
import com.dortano.compose.app.AppGraph
import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.components.MyScaffold
import com.dortano.compose.components.calculateSuiteType
import com.dortano.compose.navigation.Route
import com.dortano.compose.screens.scalesettings.ScaleSettingsScreen
import com.dortano.core.model.Permission
import androidx.compose.runtime.CompositionLocalProvider
import com.dortano.compose.screens.category.CategoryEditViewModel
import com.dortano.compose.screens.category.CategoryScreen
import com.dortano.compose.screens.commodity.CommodityEditViewModel
import com.dortano.compose.screens.commodity.CommodityScreen
import com.dortano.compose.screens.commodityinventory.CommodityInventoryScreen
import com.dortano.compose.screens.commodityinventory.CommodityInventoryViewModel
import com.dortano.compose.screens.commoditylist.CommodityListScreen
import com.dortano.compose.screens.inventory.InventoryScreen
import com.dortano.compose.screens.prices.PricesScreen
import com.dortano.compose.screens.pricevariables.PriceVariablesScreen
import com.dortano.compose.screens.quickwordsettings.QuickWordSettingsScreen
import com.dortano.compose.screens.reconcile.CheckoutViewModel
import com.dortano.compose.screens.reconcile.ReconcileScreen
import com.dortano.compose.util.LocalAccount
import dev.zacsweers.metrox.viewmodel.assistedMetroViewModel
import dev.zacsweers.metrox.viewmodel.metroViewModel
import kotlin.uuid.Uuid

/**
 * The signed-in program: the main scaffold with the navigation items and the navigation display over
 * the navigator's back stack of routes.
 */
@Composable
internal fun AuthenticatedContent(
    appGraph: AppGraph,
    userId: Uuid,
    accountId: Uuid,
    @Suppress("UNUSED_PARAMETER") logout: () -> Unit,
) {
    val core = appGraph.coreComponent
    val preferences = core.preferenceManager
    val account: AccountViewModel = metroViewModel()
    val railState = rememberWideNavigationRailState()
    val snackbarHostState = remember { SnackbarHostState() }
    val accountState by account.account.collectAsState()
    val profile by account.summary.collectAsState()
    val locations by account.locations.collectAsState()
    val selectedLocationId by account.selectedLocation.collectAsState()
    LaunchedEffect(locations) { account.ensureLocationSelected(locations) }
    val message = core.messages.messages.collectAsState().value.firstOrNull()
    HandleMessageEffect(message, snackbarHostState, clearMessage = core.messages::dismiss)

    MyScaffold(
        suiteType = calculateSuiteType(railState),
        railState = railState,
        snackbarHostState = snackbarHostState,
        isAdmin = profile?.hasPermission(Permission.EDIT_ACCOUNT) == true,
        cashDrawerEnabled = accountState?.cashDrawerEnabled == true,
        locations = locations,
        selectedLocation = locations.firstOrNull { it.id == selectedLocationId },
        onLocationSelected = account::selectLocation,
        navigator = appGraph.navigator,
    ) {
        RouteDisplay(appGraph.navigator) { navigator ->
            entry<Route.ScaleSettings>(
                clazzContentKey = ScaleSettingsContentKey,
                metadata = NavDisplay.transitionSpec(PushSlideInTransition) +
                    NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                    NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition),
            ) {
                ScaleSettingsScreen(preferenceManager = preferences, navigateBack = navigator::pop)
            }

            // Prices, commodities, categories, quick words, inventory and reconciliation
            val catalogTransitions = NavDisplay.transitionSpec(PushSlideInTransition) +
                NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition)
            entry<Route.Prices>(clazzContentKey = PricesContentKey) {
                accountState?.let { account ->
                    CompositionLocalProvider(LocalAccount provides account) {
                        PricesScreen(
                            viewModel = metroViewModel(),
                            railState = railState,
                            suiteType = calculateSuiteType(railState),
                            navigateToPriceVariables = { navigator.push(Route.PriceVariables) },
                        )
                    }
                }
            }
            entry<Route.PriceVariables>(clazzContentKey = PriceVariablesContentKeyS8.instance, metadata = catalogTransitions) {
                PriceVariablesScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.CommodityList>(clazzContentKey = CommodityListContentKey, metadata = catalogTransitions) {
                CommodityListScreen(
                    viewModel = metroViewModel(),
                    commoditySelected = { navigator.push(Route.Commodity(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.Commodity(null)) },
                )
            }
            entry<Route.Commodity>(clazzContentKey = CommodityContentKey, metadata = catalogTransitions) { route ->
                CommodityScreen(
                    viewModel = assistedMetroViewModel<CommodityEditViewModel, CommodityEditViewModel.ViewModelFactory> { create(route.id?.value) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.Category>(clazzContentKey = CategoryContentKey, metadata = catalogTransitions) { route ->
                CategoryScreen(
                    viewModel = assistedMetroViewModel<CategoryEditViewModel, CategoryEditViewModel.Factory> { create(route.id) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.QuickWordSettings>(clazzContentKey = QuickWordSettingsContentKeyS12.instance, metadata = catalogTransitions) {
                QuickWordSettingsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.Inventory>(clazzContentKey = InventoryContentKey) {
                InventoryScreen(
                    viewModel = metroViewModel(),
                    commoditySelected = { navigator.push(Route.CommodityInventory(it)) },
                    navigateToPackage = { navigator.push(Route.PackageEdit(it)) },
                    navigateToShipment = { navigator.push(Route.Shipment(it)) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            entry<Route.CommodityInventory>(clazzContentKey = CommodityInventoryContentKey, metadata = catalogTransitions) { route ->
                CommodityInventoryScreen(
                    viewModel = assistedMetroViewModel<CommodityInventoryViewModel, CommodityInventoryViewModel.Factory> { create(route.id.value) },
                    navigateToPackage = { navigator.push(Route.PackageEdit(it)) },
                    navigateToReconcile = { navigator.push(Route.Reconcile(route.id)) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.Reconcile>(clazzContentKey = ReconcileContentKey, metadata = catalogTransitions) { route ->
                ReconcileScreen(
                    viewModel = assistedMetroViewModel<CheckoutViewModel, CheckoutViewModel.Factory> { create(route.commodityId.value) },
                    navigateBack = navigator::pop,
                )
            }
        }
    }
}
