package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Content key for Route.Location entries, delegating to defaultContentKey.
 */
object LocationKeyProvider : (Route.Location) -> Any {
    /**
     * The returned key decides which retained content state a Location entry reuses.
     */
    override fun invoke(route: Route.Location): Any = defaultContentKey(route)
}
