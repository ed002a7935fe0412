package com.dortano.core.model

import com.dortano.core.common.value.Money

/** What the payment, cashier and item screens decide from a ticket. */
object TicketRules {
    /** A ticket (and its items) can be changed while it is open. */
    fun canEdit(ticket: Ticket?): Boolean = ticket?.status == TicketStatus.OPEN

    /** A paid ticket can be closed. */
    fun canDismiss(ticket: Ticket): Boolean = ticket.status == TicketStatus.PAID

    /** A payable ticket not yet tied to a till must have one chosen before it is paid. */
    fun requiresTillSelection(ticket: Ticket): Boolean = ticket.isPayable() && ticket.tillStationId == null

    /** The number the cashier is shown for the ticket. */
    fun label(ticket: Ticket): String? = ticket.displayNumber

    /** What the cashier takes in: negative when the yard pays out. */
    fun amount(ticket: Ticket): Money = -ticket.total()

    /** What the cashier hands back to the customer. */
    fun returnAmount(ticket: Ticket): Money = ticket.total()
}
