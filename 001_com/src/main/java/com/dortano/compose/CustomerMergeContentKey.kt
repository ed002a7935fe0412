/*
 * Maps a Route.CustomerMerge to its content key by passing it straight to defaultContentKey.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

public object CustomerMergeContentKey : (Route.CustomerMerge) -> Any {

  override fun invoke(entity: Route.CustomerMerge): Any = defaultContentKey(entity)
}
