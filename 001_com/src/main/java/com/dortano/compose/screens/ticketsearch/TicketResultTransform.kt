/*
 * Wraps a ticket with the number of the search that produced it, for use as a list result.
 */
package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.Ticket

internal suspend fun ticketResult(
    ticket: Ticket,
    generation: Int,
) =
    TicketSearchResult(
        ticket = ticket,
        generation = generation,
    )
