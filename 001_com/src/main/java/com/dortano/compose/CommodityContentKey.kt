/*
 * Maps a Commodity route to its key from Navigation 3's defaultContentKey.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

internal val CommodityContentKey: (Route.Commodity) -> Any = { key: Route.Commodity -> defaultContentKey(key) }
