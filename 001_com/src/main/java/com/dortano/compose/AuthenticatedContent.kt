package com.dortano.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation3.ui.NavDisplay
import com.dortano.compose.app.AppGraph
import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.components.MyScaffold
import com.dortano.compose.components.calculateSuiteType
import com.dortano.compose.navigation.Route
import com.dortano.compose.screens.scalesettings.ScaleSettingsScreen
import com.dortano.core.model.AccountId
import com.dortano.core.model.Permission
import com.dortano.core.model.UserId
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.map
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
    @Suppress("UNUSED_PARAMETER") logout: () -> Unit,
) {
    val core = appGraph.coreComponent
    val features = appGraph.featureGraph
    val preferences = core.preferenceManager
    val scope = rememberCoroutineScope()
    val railState = rememberWideNavigationRailState()
    val snackbarHostState = remember { SnackbarHostState() }
    val isAdmin by remember(userId) {
        features.accessChecker.getProfile(UserId(userId)).map { it?.hasPermission(Permission.EDIT_ACCOUNT) == true }
    }.collectAsState(false)
    val locations by remember(accountId) { features.locationRepository.getLocations(AccountId(accountId)) }
        .collectAsState(emptyList())
    val selectedLocationId by remember { preferences.getSelectedLocation() }.collectAsState(null)
    val message = core.messages.messages.collectAsState().value.firstOrNull()
    HandleMessageEffect(message, snackbarHostState, clearMessage = core.messages::dismiss)

    MyScaffold(
        suiteType = calculateSuiteType(railState),
        railState = railState,
        snackbarHostState = snackbarHostState,
        isAdmin = isAdmin,
        // No till data is kept on this device yet, so no location has a cash drawer to show.
        cashDrawerEnabled = false,
        locations = locations,
        selectedLocation = locations.firstOrNull { it.id == selectedLocationId },
        onLocationSelected = { scope.launch { preferences.setSelectedLocation(it) } },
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
        }
    }
}
