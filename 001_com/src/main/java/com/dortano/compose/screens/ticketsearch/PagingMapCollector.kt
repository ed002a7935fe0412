/*
 * Forwards paging data downstream after mapping each ticket through ticketResult with the
 * generation fixed when this collector was built.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.paging.PagingData
import com.dortano.core.model.Ticket
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector

class PagingMapCollector<T>(
    private val downstream: FlowCollector<PagingData<TicketSearchResult>>,
    private val generation: Int,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the PagingData class is checked at runtime, because the Ticket element type is
        // erased.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as PagingData<Ticket>).map { ticketResult(it, generation) })
    }
}
