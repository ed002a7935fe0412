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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import com.dortano.compose.screens.accountsettings.AccountSettingsScreen
import com.dortano.compose.screens.admin.AdminScreen
import com.dortano.compose.screens.cameraSettings.CameraSettingsScreen
import com.dortano.compose.screens.cameras.CameraListViewModel
import com.dortano.compose.screens.cameras.IPCameraListScreen
import com.dortano.compose.screens.dailycashsummary.DailyCashSummaryScreen
import com.dortano.compose.screens.ipcameraedit.CameraSettingsViewModel
import com.dortano.compose.screens.ipcameraedit.IPCameraEditScreen
import com.dortano.compose.screens.location.LocationEditViewModel
import com.dortano.compose.screens.location.LocationScreen
import com.dortano.compose.screens.locationlist.LocationListScreen
import com.dortano.compose.screens.printersettings.PrinterSettingsScreen
import com.dortano.compose.screens.reports.ReportsScreen
import com.dortano.compose.screens.settings.SettingsScreen
import com.dortano.compose.screens.settings.SettingsViewModel
import com.dortano.compose.screens.users.UserListScreen
import com.dortano.compose.screens.usersettings.RegistrationViewModel
import com.dortano.compose.screens.usersettings.UserSettingsScreen
import com.dortano.compose.util.LocalAccount
import com.dortano.core.model.UserId
import dev.zacsweers.metrox.viewmodel.assistedMetroViewModel
import kotlinx.coroutines.launch
import com.dortano.core.model.Permission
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
            // Settings and administration: the settings, admin and reports tabs and the screens they open
            val settingsTransitions = NavDisplay.transitionSpec(PushSlideInTransition) +
                NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition)
            entry<Route.Settings>(clazzContentKey = SettingsContentKey) {
                accountState?.let { signedInAccount ->
                    CompositionLocalProvider(LocalAccount provides signedInAccount) {
                        SettingsScreen(
                            viewModel = metroViewModel(),
                            currentUser = profile,
                            navigateToAccountSettings = { navigator.push(Route.AccountSettings) },
                            navigateToUserList = { navigator.push(Route.UserList) },
                            navigateToMyProfile = { navigator.push(Route.UserSettings(UserId(userId))) },
                            navigateToLocationList = { navigator.push(Route.LocationList) },
                            navigateToCommodityList = { navigator.push(Route.CommodityList) },
                            navigateToCategoryList = { navigator.push(Route.CategoryList) },
                            navigateToQuickWordSettings = { navigator.push(Route.QuickWordSettings) },
                            navigateToCameraSettings = { navigator.push(Route.CameraSettings) },
                            navigateToScaleSettings = { navigator.push(Route.ScaleSettings) },
                            navigateToPrinterSettings = { navigator.push(Route.PrinterSettings) },
                            navigateToTillStations = { navigator.push(Route.TillStations) },
                            navigateToDeviceSettings = { navigator.push(Route.DeviceSettings) },
                            railState = railState,
                            suiteType = calculateSuiteType(railState),
                        )
                    }
                }
            }
            entry<Route.AccountSettings>(clazzContentKey = AccountSettingsKeyProvider, metadata = settingsTransitions) {
                AccountSettingsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.UserList>(clazzContentKey = UserListContentKeyS23.instance, metadata = settingsTransitions) {
                accountState?.let { signedInAccount ->
                    CompositionLocalProvider(LocalAccount provides signedInAccount) {
                        UserListScreen(
                            viewModel = metroViewModel(),
                            userSelected = { navigator.push(Route.UserSettings(it)) },
                            navigateBack = navigator::pop,
                            navigateToCreate = { navigator.push(Route.UserSettings(null)) },
                        )
                    }
                }
            }
            entry<Route.UserSettings>(clazzContentKey = UserSettingsContentKeyS19.instance, metadata = settingsTransitions) { route ->
                UserSettingsScreen(
                    viewModel = assistedMetroViewModel<RegistrationViewModel, RegistrationViewModel.Factory> { create(route.userId) },
                    navigateBack = navigator::pop,
                    targetUserId = route.userId,
                )
            }
            entry<Route.LocationList>(clazzContentKey = LocationListKeyProvider, metadata = settingsTransitions) {
                LocationListScreen(
                    viewModel = metroViewModel(),
                    navigateToLocation = { navigator.push(Route.Location(it)) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.Location>(clazzContentKey = LocationKeyProvider, metadata = settingsTransitions) { route ->
                LocationScreen(
                    viewModel = assistedMetroViewModel<LocationEditViewModel, LocationEditViewModel.Factory> { create(route.id.value) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.PrinterSettings>(clazzContentKey = PrinterSettingsContentKey, metadata = settingsTransitions) {
                PrinterSettingsScreen(
                    preferenceManager = preferences,
                    availablePrinters = metroViewModel<SettingsViewModel>().jobs,
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.CameraSettings>(clazzContentKey = CameraSettingsContentKey, metadata = settingsTransitions) {
                CameraSettingsScreen(
                    preferenceManager = preferences,
                    cameras = metroViewModel<SettingsViewModel>().settings,
                    navigateToCameraList = { navigator.push(Route.IPCameraList) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.IPCameraList>(clazzContentKey = IPCameraListContentKey, metadata = settingsTransitions) {
                val cameraList: CameraListViewModel = metroViewModel()
                val scope = rememberCoroutineScope()
                IPCameraListScreen(
                    viewModel = cameraList,
                    editCamera = { navigator.push(Route.IPCameraEdit(it)) },
                    navigateBack = navigator::pop,
                    navigateToCreate = {
                        scope.launch { cameraList.createCamera()?.let { navigator.push(Route.IPCameraEdit(it)) } }
                    },
                )
            }
            entry<Route.IPCameraEdit>(clazzContentKey = IPCameraEditContentKey, metadata = settingsTransitions) { route ->
                IPCameraEditScreen(
                    viewModel = assistedMetroViewModel<CameraSettingsViewModel, CameraSettingsViewModel.CameraSettingsViewModelFactory> {
                        create(route.id)
                    },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.Admin> {
                AdminScreen(
                    navigateToUserList = { navigator.push(Route.UserList) },
                    navigateToCameraSettings = { navigator.push(Route.CameraSettings) },
                    navigateToIPCameraList = { navigator.push(Route.IPCameraList) },
                    navigateToStatus = { navigator.push(Route.Status) },
                    navigateToPendingChanges = { navigator.push(Route.PendingChanges) },
                    navigateToFailedChanges = { navigator.push(Route.FailedChanges) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            entry<Route.Reports> {
                ReportsScreen(
                    navigateToDailyCashSummary = { navigator.push(Route.DailyCashSummary) },
                    railState = railState,
                    suiteType = calculateSuiteType(railState),
                )
            }
            entry<Route.DailyCashSummary>(metadata = settingsTransitions) {
                DailyCashSummaryScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
        }
    }
}
