package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Content key for Route.LocationList entries, delegating to defaultContentKey.
 */
object LocationListKeyProvider : (Route.LocationList) -> Any {
    /**
     * The returned key decides which retained content state a LocationList entry reuses.
     */
    override fun invoke(route: Route.LocationList): Any = defaultContentKey(route)
}
