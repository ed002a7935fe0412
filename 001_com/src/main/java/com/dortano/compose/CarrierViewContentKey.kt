package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/** Content key for CarrierView entries, taken from the route itself. */
object CarrierViewContentKey : (Route.CarrierView) -> Any {
    /**
     * Routes with equal default keys are treated as the same content.
     */
    override fun invoke(route: Route.CarrierView): Any = defaultContentKey(route)
}
