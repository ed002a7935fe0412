package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Provides the default content key for a picture route.
 */
class PictureContentKeyS3 : (Route.Picture) -> Any {
  /**
   * Two picture routes map to one key exactly when defaultContentKey returns equal values for
   * them.
   */
  override fun invoke(route: Route.Picture): Any = defaultContentKey(route)
  
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = PictureContentKeyS3()
  }
}
