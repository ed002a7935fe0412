package com.dortano.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.EntryProviderScope
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import com.dortano.compose.navigation.Navigator
import com.dortano.compose.navigation.Route
import com.dortano.compose.util.LocalAccount
import com.dortano.compose.util.LocalLocation
import com.dortano.core.model.Account
import com.dortano.core.model.Location

/**
 * The navigation display over [navigator]'s back stack: one entry per route given by [entries];
 * a route without one goes to [UnknownScreenHandler]. The screens read [account] through
 * LocalAccount once its row is there, and the working [location] through LocalLocation.
 */
@Composable
internal fun RouteDisplay(
    navigator: Navigator,
    account: Account? = null,
    location: Location? = null,
    entries: EntryProviderScope<Route>.(Navigator) -> Unit,
) {
    val provider = remember(navigator) {
        entryProvider<Route>(fallback = { UnknownScreenHandler(it) }) { entries(navigator) }
    }
    CompositionLocalProvider(*listOfNotNull(account?.let { LocalAccount provides it }, LocalLocation provides location).toTypedArray()) {
        NavDisplay(
            backStack = navigator.backStack,
            onBack = navigator::pop,
            entryProvider = provider,
        )
    }
}
