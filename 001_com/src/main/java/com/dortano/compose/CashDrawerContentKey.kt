/*
 * Supplies the content key for a cash drawer route through the navigation library's default key
 * function.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

object CashDrawerContentKey : (Route.CashDrawer) -> Any {
    override fun invoke(route: Route.CashDrawer): Any = defaultContentKey(route)
}
