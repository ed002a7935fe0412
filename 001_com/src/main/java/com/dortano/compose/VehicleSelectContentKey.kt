/*
 * Gives each Route.VehicleSelect entry its content key by delegating to navigation3's
 * defaultContentKey.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey

import com.dortano.compose.navigation.Route

internal val VehicleSelectContentKey: (Route.VehicleSelect) -> Any = { defaultContentKey(it) }
