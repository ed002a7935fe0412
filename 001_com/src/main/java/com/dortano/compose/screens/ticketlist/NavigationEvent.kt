package com.dortano.compose.screens.ticketlist

import com.dortano.core.model.ItemId
import com.dortano.core.model.PackageId
import com.dortano.core.model.TicketId

/**
 * Each case carries only the typed id of the destination to open.
 */
sealed interface NavigationEvent {
    data class Ticket(val ticketId: TicketId) : NavigationEvent
    data class Package(val packageId: PackageId) : NavigationEvent
    data class Item(val itemId: ItemId) : NavigationEvent
}
