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
import com.dortano.compose.screens.cashdrawer.SessionsListScreen
import com.dortano.compose.screens.payment.PaymentScreen
import com.dortano.compose.screens.payment.PaymentViewModel
import com.dortano.compose.screens.scalesettings.ScaleSettingsScreen
import com.dortano.compose.screens.signature.SignOrReturnScreen
import com.dortano.compose.screens.signature.SignatureViewModel
import com.dortano.compose.screens.tillstations.TillStationsScreen
import com.dortano.core.model.Permission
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
            // Paying and finishing a ticket, tills and the cash drawer history
            entry<Route.Payment>(
                clazzContentKey = PaymentContentKey,
                metadata = NavDisplay.transitionSpec(PushSlideInTransition) +
                    NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                    NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition),
            ) { route ->
                PaymentScreen(
                    viewModel = assistedMetroViewModel<PaymentViewModel, PaymentViewModel.Factory> {
                        create(route.ticketId, route.expiredLicenseAcknowledged)
                    },
                    showSignature = { navigator.push(Route.Signature(route.ticketId)) },
                    onDone = { navigator.navigate(Route.TicketList) },
                    navigateToTillStations = { navigator.push(Route.TillStations) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.Signature>(
                clazzContentKey = SignatureContentKey,
                metadata = NavDisplay.transitionSpec(PushSlideInTransition) +
                    NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                    NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition),
            ) { route ->
                SignOrReturnScreen(
                    viewModel = assistedMetroViewModel<SignatureViewModel, SignatureViewModel.ViewModelFactory> {
                        create(route.ticketId.value)
                    },
                    skipSignature = route.skipSignature,
                    onDone = { navigator.navigate(Route.TicketList) },
                    navigateBack = navigator::pop,
                )
            }
            entry<Route.TillSessions>(
                clazzContentKey = TillSessionsContentKey,
                metadata = NavDisplay.transitionSpec(PushSlideInTransition) +
                    NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                    NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition),
            ) {
                SessionsListScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
            entry<Route.TillStations>(
                clazzContentKey = TillStationsContentKey,
                metadata = NavDisplay.transitionSpec(PushSlideInTransition) +
                    NavDisplay.popTransitionSpec(PopSlideOutTransition) +
                    NavDisplay.predictivePopTransitionSpec(PopSlideOutIndexedTransition),
            ) {
                TillStationsScreen(viewModel = metroViewModel(), navigateBack = navigator::pop)
            }
        }
    }
}
