/*
 * Supplies the content key for a camera settings route by delegating to the navigation library's
 * default key function.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

object CameraSettingsContentKey : (Route.CameraSettings) -> Any {
    override fun invoke(route: Route.CameraSettings): Any = defaultContentKey(route)
}
