package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.Ticket

/**
 * One ticket tagged with the search generation that produced it.
 */
data class TicketSearchResult(
    val ticket: Ticket,
    val generation: Int,
) {

    // Prefixed with the search generation so keys of successive searches stay distinct.
    val cacheKey
        get() = "$generation:${ticket.key}"
}
