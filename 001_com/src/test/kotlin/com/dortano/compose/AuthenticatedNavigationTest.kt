/*
 * Runs the real scaffold with a Navigator and a route display of three plain text screens, then
 * drives the navigator and checks which text is shown. Push and pop move along one stack.
 * Navigating to a tab route replaces the whole stack, so a later pop stays on that tab.
 */
package com.dortano.compose

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.material3.rememberWideNavigationRailState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.dortano.compose.components.MyScaffold
import com.dortano.compose.components.calculateSuiteType
import com.dortano.compose.navigation.Navigator
import com.dortano.compose.navigation.Route
import com.dortano.compose.util.LocalWindowInfo
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class, ExperimentalMaterial3AdaptiveApi::class)
class AuthenticatedNavigationTest {
    @Test
    fun pushPopAndTabsChangeTheShownEntry() = runComposeUiTest {
        // The navigator starts on the ticket list, which the first assertion checks before any
        // navigation.
        val navigator = Navigator()
        setContent {
            CompositionLocalProvider(LocalWindowInfo provides currentWindowAdaptiveInfoV2()) {
                val railState = rememberWideNavigationRailState()
                // A non-admin user with no cash drawer and no locations keeps the scaffold
                // minimal, so only the navigation decides what is shown.
                MyScaffold(
                    suiteType = calculateSuiteType(railState),
                    railState = railState,
                    snackbarHostState = remember { SnackbarHostState() },
                    isAdmin = false,
                    cashDrawerEnabled = false,
                    locations = emptyList(),
                    selectedLocation = null,
                    onLocationSelected = {},
                    navigator = navigator,
                ) {
                    RouteDisplay(navigator) {
                        entry<Route.TicketList> { Text("ticket list") }
                        entry<Route.Settings> { Text("settings screen") }
                        entry<Route.ScaleSettings>(clazzContentKey = ScaleSettingsContentKey) { Text("scale settings") }
                    }
                }
            }
        }
        onNodeWithText("ticket list").assertExists()

        // Stack changes go through runOnIdle, and each later node lookup waits for the
        // recomposition they cause.
        runOnIdle { navigator.push(Route.ScaleSettings) }
        onNodeWithText("scale settings").assertExists()
        onNodeWithText("ticket list").assertDoesNotExist()

        runOnIdle { navigator.pop() }
        onNodeWithText("ticket list").assertExists()
        onNodeWithText("scale settings").assertDoesNotExist()

        // A tab starts its own stack: going back from it stays on it.
        runOnIdle {
            // Push, then tab: TicketList plus ScaleSettings is replaced by Settings alone, so the
            // pop leaves the settings screen showing.
            navigator.push(Route.ScaleSettings)
            navigator.navigate(Route.Settings)
            navigator.pop()
        }
        onNodeWithText("settings screen").assertExists()
        assertEquals(listOf<Route>(Route.Settings), navigator.backStack.toList())
    }
}
