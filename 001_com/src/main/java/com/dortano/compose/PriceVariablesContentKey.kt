package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Provides the default content key for a price variables route.
 */
class PriceVariablesContentKeyS8 : (Route.PriceVariables) -> Any {
  /**
   * Two price variables routes map to one key exactly when defaultContentKey returns equal values.
   */
  override fun invoke(route: Route.PriceVariables): Any = defaultContentKey(route)
  
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = PriceVariablesContentKeyS8()
  }
}
