/*
 * Maps a CommodityInventory route to the content key Navigation 3's defaultContentKey derives.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

internal val CommodityInventoryContentKey: (Route.CommodityInventory) -> Any = { key: Route.CommodityInventory -> defaultContentKey(key) }
