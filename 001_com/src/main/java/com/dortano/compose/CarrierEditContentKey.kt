package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/** Content key for CarrierEdit entries, taken from the route itself. */
object CarrierEditContentKey : (Route.CarrierEdit) -> Any {
    /**
     * Routes with equal default keys are treated as the same content.
     */
    override fun invoke(route: Route.CarrierEdit): Any = defaultContentKey(route)
}
