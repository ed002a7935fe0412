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
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.SavedStateHandle
import com.dortano.compose.navigation.CameraReturnValue
import com.dortano.compose.screens.customeredit.CustomerEditScreen
import com.dortano.compose.screens.customeredit.CustomerEditViewModel
import com.dortano.compose.screens.customerlist.CustomerListViewModel
import com.dortano.compose.screens.customerlist.VehicleSelectScreen
import com.dortano.compose.screens.customermerge.CustomerMergeScreen
import com.dortano.compose.screens.customermerge.CustomerMergeViewModel
import com.dortano.compose.screens.customersearch.CustomerSearchScreen
import com.dortano.compose.screens.customersearch.CustomerSearchViewModel
import com.dortano.compose.screens.customerselect.CustomerSelectScreen
import com.dortano.compose.screens.customerview.CustomerViewModel
import com.dortano.compose.screens.customerview.CustomerViewScreen
import com.dortano.compose.screens.ticketsearch.TicketSearchScreen
import com.dortano.compose.screens.ticketsearch.TicketSearchViewModel
import com.dortano.compose.screens.vehicleedit.VehicleEditScreen
import com.dortano.compose.screens.vehicleedit.VehicleEditViewModel
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LicensePictureLabel
import dev.zacsweers.metrox.viewmodel.assistedMetroViewModel
import kotlinx.io.files.Path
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

    // What a screen hands back to the screen that opened it, under the opener's route: a chosen
    // customer or vehicle, a camera capture.
    val returnValues = remember { mutableStateMapOf<String, Any>() }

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

            // Customers, vehicles and ticket search
            val slide = NavDisplay.transitionSpec(PushSlideInTransition) +
                NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition)

            // Leaves the pickers and hands the value to the screen that opened them.
            fun handBack(value: Any) {
                navigator.pop()
                while (navigator.backStack.size > 1 && navigator.backStack.last().let {
                        it is Route.CustomerSelect || it is Route.VehicleSelect || it is Route.CustomerEdit && it.returnResult
                    }
                ) navigator.pop()
                returnValues[navigator.backStack.last().toString()] = value
            }
            entry<Route.CustomerSearch>(clazzContentKey = CustomerSearchContentKey) {
                CustomerSearchScreen(
                    viewModel = assistedMetroViewModel<CustomerSearchViewModel, CustomerSearchViewModel.Factory> { create(userId) },
                    createCustomer = { navigator.push(Route.CustomerEdit(null, returnResult = false)) },
                    createBuyer = { navigator.push(Route.BuyerEdit(null)) },
                    createCarrier = { navigator.push(Route.CarrierEdit(null)) },
                    viewCustomer = { navigator.push(Route.CustomerView(it)) },
                    viewBuyer = { navigator.push(Route.BuyerView(it)) },
                    viewCarrier = { navigator.push(Route.CarrierView(it)) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            entry<Route.CustomerSelect>(clazzContentKey = CustomerSelectContentKey, metadata = slide) { route ->
                CustomerSelectScreen(
                    viewModel = assistedMetroViewModel<CustomerSearchViewModel, CustomerSearchViewModel.Factory>(key = route.toString()) {
                        create(userId)
                    },
                    navigateBack = navigator::pop,
                    selectCustomer = ::handBack,
                    navigateToCreate = { navigator.push(Route.CustomerEdit(null, returnResult = true)) },
                )
            }
            entry<Route.CustomerView>(clazzContentKey = CustomerViewContentKey, metadata = slide) { route ->
                // The customer picked to merge with comes back here.
                val mergeWith = returnValues[route.toString()] as? CustomerId
                LaunchedEffect(mergeWith) {
                    if (mergeWith != null && returnValues.remove(route.toString()) != null && mergeWith != route.customerId) {
                        navigator.push(Route.CustomerMerge(route.customerId, mergeWith))
                    }
                }
                CustomerViewScreen(
                    viewModel = assistedMetroViewModel<CustomerViewModel, CustomerViewModel.Factory>(key = route.toString()) {
                        create(route.customerId)
                    },
                    navigateBack = navigator::pop,
                    editCustomer = { navigator.push(Route.CustomerEdit(route.customerId, returnResult = false)) },
                    ticketClicked = { navigator.push(Route.Ticket(it)) },
                    selectForMerge = { navigator.push(Route.CustomerSelect()) },
                    viewPicture = { navigator.push(Route.Picture(it)) },
                )
            }
            entry<Route.CustomerEdit>(clazzContentKey = CustomerEditContentKey, metadata = slide) { route ->
                val viewModel = assistedMetroViewModel<CustomerEditViewModel, CustomerEditViewModel.ViewModelFactory>(key = route.toString()) {
                    create(route.customerId)
                }
                val capture = returnValues[route.toString()] as? CameraReturnValue
                LaunchedEffect(capture) {
                    if (capture != null && returnValues.remove(route.toString()) != null) {
                        if (capture.key == LicensePictureLabel.Front.name) {
                            viewModel.setFrontPhoto(Path(capture.path), keepCapture = true)
                        } else {
                            viewModel.setBackPhoto(Path(capture.path), keepCapture = true, capture.barcode)
                        }
                    }
                }
                CustomerEditScreen(
                    viewModel = viewModel,
                    customerSavedOrMatched = { if (route.returnResult) handBack(it) else navigator.pop() },
                    captureLicense = {
                        navigator.push(Route.Camera(CameraPurpose.LicenseCapture, it.name, readsLicenseBarcode = it == LicensePictureLabel.Back))
                    },
                    mergeWith = { other -> route.customerId?.let { navigator.push(Route.CustomerMerge(it, other)) } },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.CustomerMerge>(clazzContentKey = CustomerMergeContentKey, metadata = slide) { route ->
                CustomerMergeScreen(
                    viewModel = assistedMetroViewModel<CustomerMergeViewModel, CustomerMergeViewModel.Factory>(key = route.toString()) {
                        create(route.customerId1, route.customerId2)
                    },
                    onDone = { kept ->
                        // Leaves the merge and the screens of the removed customer for the kept one.
                        while (navigator.backStack.size > 1 && navigator.backStack.last().let {
                                it is Route.CustomerMerge || it is Route.CustomerEdit || it is Route.CustomerView
                            }
                        ) navigator.pop()
                        navigator.push(Route.CustomerView(kept))
                    },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.VehicleSelect>(clazzContentKey = VehicleSelectContentKey, metadata = slide) { route ->
                VehicleSelectScreen(
                    viewModel = assistedMetroViewModel<CustomerListViewModel, CustomerListViewModel.Factory>(key = route.toString()) {
                        create(route.customerIds)
                    },
                    selectedVehicle = ::handBack,
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.VehicleEdit(null, route.customerIds.firstOrNull())) },
                )
            }
            entry<Route.VehicleEdit>(clazzContentKey = VehicleEditContentKey, metadata = slide) { route ->
                val viewModel = assistedMetroViewModel<VehicleEditViewModel, VehicleEditViewModel.Factory>(key = route.toString()) {
                    create(route.vehicleId, route.customerId?.value)
                }
                val capture = returnValues[route.toString()] as? CameraReturnValue
                LaunchedEffect(capture) {
                    if (capture != null && returnValues.remove(route.toString()) != null) viewModel.onPictureSelected(Path(capture.path))
                }
                VehicleEditScreen(
                    viewModel = viewModel,
                    savedVehicle = ::handBack,
                    navigateToCamera = { navigator.push(Route.Camera(CameraPurpose.VehicleCapture, route.toString())) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.TicketSearch>(clazzContentKey = TicketSearchContentKey, metadata = slide) {
                TicketSearchScreen(
                    viewModel = assistedMetroViewModel<TicketSearchViewModel, TicketSearchViewModel.Factory> { create(SavedStateHandle()) },
                    viewTicket = { navigator.push(Route.Ticket(it)) },
                    navigateBack = navigator::pop,
                )
            }
        }
    }
}
