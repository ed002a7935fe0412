package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/** Content key for CarrierSelect entries, taken from the route itself. */
object CarrierSelectContentKey : (Route.CarrierSelect) -> Any {
    /**
     * Routes with equal default keys are treated as the same content.
     */
    override fun invoke(route: Route.CarrierSelect): Any = defaultContentKey(route)
}
