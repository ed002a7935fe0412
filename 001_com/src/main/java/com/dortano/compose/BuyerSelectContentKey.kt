package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Provides the default content key for a buyer selection route.
 */
class BuyerSelectContentKeyS4 : (Route.BuyerSelect) -> Any {
  /**
   * Two buyer selection routes map to one key exactly when defaultContentKey returns equal values.
   */
  override fun invoke(route: Route.BuyerSelect): Any = defaultContentKey(route)
  
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = BuyerSelectContentKeyS4()
  }
}
