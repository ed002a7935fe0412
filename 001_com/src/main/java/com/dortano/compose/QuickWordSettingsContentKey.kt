package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Provides the default content key for a quick word settings route.
 */
class QuickWordSettingsContentKeyS12 : (Route.QuickWordSettings) -> Any {
  /**
   * Two quick word settings routes map to one key exactly when defaultContentKey returns equal
   * values.
   */
  override fun invoke(route: Route.QuickWordSettings): Any = defaultContentKey(route)
  
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = QuickWordSettingsContentKeyS12()
  }
}
