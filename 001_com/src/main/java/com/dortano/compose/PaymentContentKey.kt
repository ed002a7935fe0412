/*
 * Supplies the content key for a payment route through the navigation library's default key
 * function.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

object PaymentContentKey : (Route.Payment) -> Any {
    override fun invoke(route: Route.Payment): Any = defaultContentKey(route)
}
