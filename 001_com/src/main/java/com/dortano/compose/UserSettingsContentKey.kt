package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Provides the default content key for a user settings route.
 */
class UserSettingsContentKeyS19 : (Route.UserSettings) -> Any {
  /**
   * Two user settings routes map to one key exactly when defaultContentKey returns equal values.
   */
  override fun invoke(route: Route.UserSettings): Any = defaultContentKey(route)
  
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = UserSettingsContentKeyS19()
  }
}
