/*
 * Supplies the content key for a till stations route through the navigation library's default key
 * function.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

object TillStationsContentKey : (Route.TillStations) -> Any {
    override fun invoke(route: Route.TillStations): Any = defaultContentKey(route)
}
