/*
 * Maps a CommodityList route to its key from Navigation 3's defaultContentKey.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

internal val CommodityListContentKey: (Route.CommodityList) -> Any = { key: Route.CommodityList -> defaultContentKey(key) }
