/*
 * Closed set of navigation targets, each wrapping one typed id, so a when over NavigationEvent is
 * exhaustive without an else branch.
 */
package com.dortano.compose.screens.ticketlist

import com.dortano.core.model.ItemId
import com.dortano.core.model.PackageId
import com.dortano.core.model.TicketId

sealed interface NavigationEvent {
    data class TicketEvent(val ticketId: TicketId) : NavigationEvent
    data class PackageEvent(val packageId: PackageId) : NavigationEvent
    data class ItemEvent(val itemId: ItemId) : NavigationEvent
}
