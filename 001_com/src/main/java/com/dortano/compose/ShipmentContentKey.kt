/*
 * Maps a Shipment route to its key from Navigation 3's defaultContentKey.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

internal val ShipmentContentKey: (Route.Shipment) -> Any = { key: Route.Shipment -> defaultContentKey(key) }
