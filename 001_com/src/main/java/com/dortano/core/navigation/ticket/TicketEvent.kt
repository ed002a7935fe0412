package com.dortano.core.navigation.ticket

import com.dortano.core.model.CustomerId
import com.dortano.core.model.ItemId
import com.dortano.core.model.TicketId

/** Where the ticket screen goes next, set by its view model and cleared once handled. */
sealed interface TicketEvent {
    data object Back : TicketEvent

    data object Dismiss : TicketEvent

    data class ItemClicked(val id: ItemId) : TicketEvent

    data class CustomerClicked(val id: CustomerId) : TicketEvent

    data class Payment(val ticketId: TicketId) : TicketEvent
}
