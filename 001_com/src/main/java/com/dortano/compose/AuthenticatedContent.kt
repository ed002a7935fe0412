package com.dortano.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation3.ui.NavDisplay
import com.dortano.compose.app.AppGraph
import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.components.MyScaffold
import com.dortano.compose.components.calculateSuiteType
import com.dortano.compose.navigation.CameraReturnValue
import com.dortano.compose.navigation.Route
import com.dortano.compose.screens.scalesettings.ScaleSettingsScreen
import com.dortano.compose.screens.camera.CameraScreen
import com.dortano.compose.screens.camera.CameraViewModel
import com.dortano.compose.screens.cameras.CameraListViewModel
import com.dortano.compose.screens.cameras.IPCameraListScreen
import com.dortano.compose.screens.categorylist.CategoryListScreen
import com.dortano.compose.screens.itemeditor.ItemEditScreen
import com.dortano.compose.screens.itemeditor.ItemEditViewModel
import com.dortano.compose.screens.picture.PictureScreen
import com.dortano.compose.screens.status.FailedChangesScreen
import com.dortano.compose.screens.status.PendingChangesScreen
import com.dortano.compose.screens.status.StatusScreen
import com.dortano.compose.screens.ticket.TicketScreen
import com.dortano.compose.screens.ticket.TicketViewModel
import com.dortano.compose.screens.ticketlist.TicketListScreen
import com.dortano.compose.session.ui.DeviceSettingsScreen
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.Permission
import dev.zacsweers.metrox.viewmodel.assistedMetroViewModel
import dev.zacsweers.metrox.viewmodel.metroViewModel
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch

/**
 * The signed-in program: the main scaffold with the navigation items and the navigation display over
 * the navigator's back stack of routes.
 */
@Composable
internal fun AuthenticatedContent(
    appGraph: AppGraph,
    userId: Uuid,
    accountId: Uuid,
    logout: () -> Unit,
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
        // What the camera captured, by the return key of the screen that opened it.
        val cameraResults = remember { mutableStateMapOf<String, CameraReturnValue>() }
        val pushPop = NavDisplay.transitionSpec(PushSlideInTransition) +
            NavDisplay.popTransitionSpec(PopSlideOutTransition) +
            NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition)
        RouteDisplay(appGraph.navigator, accountState) { navigator ->
            entry<Route.ScaleSettings>(
                clazzContentKey = ScaleSettingsContentKey,
                metadata = NavDisplay.transitionSpec(PushSlideInTransition) +
                    NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                    NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition),
            ) {
                ScaleSettingsScreen(preferenceManager = preferences, navigateBack = navigator::pop)
            }
            // First screen and navigation host: the ticket list, the status screens and the screens it opens
            entry<Route.TicketList>(clazzContentKey = TicketListContentKey) {
                TicketListScreen(
                    viewModel = metroViewModel(),
                    logout = logout,
                    viewTicket = { navigator.push(Route.Ticket(it)) },
                    openSearch = { navigator.push(Route.TicketSearch) },
                    viewStatus = { navigator.push(Route.Status) },
                    viewItem = { navigator.push(Route.ItemEdit(it)) },
                    viewPackage = { navigator.push(Route.PackageEdit(it)) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            entry<Route.Ticket>(clazzContentKey = TicketContentKey, metadata = pushPop) { route ->
                val ticket = assistedMetroViewModel<TicketViewModel, TicketViewModel.Factory>(key = route.toString()) {
                    create(route.ticketId)
                }
                // A picture taken for this ticket comes back under the ticket's route as its return key.
                val captured = cameraResults[route.toString()]
                LaunchedEffect(captured) {
                    if (captured != null) ticket.addPicture(cameraResults.remove(route.toString())!!.path)
                }
                TicketScreen(
                    actions = ticket,
                    onDismiss = navigator::pop,
                    onAction = navigator::pop,
                    onItemAction = { navigator.push(Route.ItemEdit(it)) },
                    onCustomerAction = { navigator.push(Route.CustomerEdit(it, returnResult = false)) },
                    onSelectCustomer = { navigator.push(Route.CustomerSelect()) },
                    onVehicleClick = { navigator.push(Route.VehicleEdit(it, null)) },
                    onAddVehicle = { navigator.push(Route.VehicleEdit(null, it)) },
                    onBusinessClientClick = { navigator.push(Route.CustomerEdit(it, returnResult = false)) },
                    onSelectBusinessClient = { navigator.push(Route.CustomerSelect()) },
                    onPictureClick = { navigator.push(Route.Picture(it)) },
                    onTakePicture = { navigator.push(Route.Camera(CameraPurpose.ScaleCapture, route.toString())) },
                    onPayment = { navigator.push(Route.Payment(it)) },
                )
            }
            entry<Route.ItemEdit>(clazzContentKey = ItemEditContentKey, metadata = pushPop) { route ->
                ItemEditScreen(
                    viewModel = assistedMetroViewModel<ItemEditViewModel, ItemEditViewModel.Factory>(key = route.toString()) {
                        create(route.itemId.value)
                    },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.Camera>(clazzContentKey = CameraContentKey, metadata = pushPop) { route ->
                CameraScreen(
                    viewModel = assistedMetroViewModel<CameraViewModel, CameraViewModel.Factory>(key = route.toString()) {
                        create(route.cameraPurpose)
                    },
                    returnKey = route.returnKey,
                    onCaptured = { value ->
                        value.key?.let { cameraResults[it] = value }
                        navigator.pop()
                    },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.IPCameraList>(clazzContentKey = IPCameraListContentKey, metadata = pushPop) {
                val cameras: CameraListViewModel = metroViewModel()
                val scope = rememberCoroutineScope()
                IPCameraListScreen(
                    viewModel = cameras,
                    editCamera = { navigator.push(Route.IPCameraEdit(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = {
                        scope.launch { cameras.createCamera()?.let { navigator.push(Route.IPCameraEdit(it)) } }
                    },
                )
            }
            entry<Route.Picture>(clazzContentKey = PictureContentKeyS3.instance, metadata = pushPop) { route ->
                PictureScreen(picture = route.picture, viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.CategoryList>(clazzContentKey = CategoryListContentKey, metadata = pushPop) {
                CategoryListScreen(
                    viewModel = metroViewModel(),
                    categorySelected = { navigator.push(Route.Category(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = { navigator.push(Route.Category(null)) },
                )
            }
            entry<Route.DeviceSettings>(clazzContentKey = DeviceSettingsContentKey, metadata = pushPop) {
                DeviceSettingsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.Status>(metadata = pushPop) {
                StatusScreen(
                    viewModel = metroViewModel(),
                    viewPendingChanges = { navigator.push(Route.PendingChanges) },
                    viewFailedChanges = { navigator.push(Route.FailedChanges) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.PendingChanges>(metadata = pushPop) {
                PendingChangesScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.FailedChanges>(metadata = pushPop) {
                FailedChangesScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
        }
    }
}
