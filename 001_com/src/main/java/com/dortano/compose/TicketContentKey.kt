/*
 * Maps a Ticket route to its Navigation 3 default content key.
 */
package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

internal val TicketContentKey: (Route.Ticket) -> Any = { key: Route.Ticket -> defaultContentKey(key) }
