/*
 * Maps a CustomerEdit route to its key from Navigation 3's defaultContentKey.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

internal val CustomerEditContentKey: (Route.CustomerEdit) -> Any = { key: Route.CustomerEdit -> defaultContentKey(key) }
