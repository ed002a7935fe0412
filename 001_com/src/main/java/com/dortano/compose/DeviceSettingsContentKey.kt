package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/** Content key for DeviceSettings entries, taken from the route itself. */
object DeviceSettingsContentKey : (Route.DeviceSettings) -> Any {
    /**
     * Routes with equal default keys are treated as the same content.
     */
    override fun invoke(route: Route.DeviceSettings): Any = defaultContentKey(route)
}
