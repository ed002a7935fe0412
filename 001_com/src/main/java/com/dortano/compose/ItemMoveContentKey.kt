/*
 * Supplies the content key for ItemMove route entries through defaultContentKey.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

internal val ItemMoveContentKey: (Route.ItemMove) -> Any = { defaultContentKey(it) }
