/*
 * Supplies the content key for a till sessions route through the navigation library's default key
 * function.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

object TillSessionsContentKey : (Route.TillSessions) -> Any {
    override fun invoke(route: Route.TillSessions): Any = defaultContentKey(route)
}
