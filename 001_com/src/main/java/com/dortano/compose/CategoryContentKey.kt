package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/** Content key for Category entries, taken from the route itself. */
object CategoryContentKey : (Route.Category) -> Any {
    /**
     * Routes with equal default keys are treated as the same content.
     */
    override fun invoke(route: Route.Category): Any = defaultContentKey(route)
}
