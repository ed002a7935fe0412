package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Provides the default content key for a user list route.
 */
class UserListContentKeyS23 : (Route.UserList) -> Any {
  /**
   * Two user list routes map to one key exactly when defaultContentKey returns equal values.
   */
  override fun invoke(route: Route.UserList): Any = defaultContentKey(route)
  
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = UserListContentKeyS23()
  }
}
