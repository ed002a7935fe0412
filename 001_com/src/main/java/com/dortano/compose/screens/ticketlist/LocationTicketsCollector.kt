package com.dortano.compose.screens.ticketlist

import androidx.paging.PagingData
import com.dortano.core.model.LocationId
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Collect tickets based on search location.
 *
 * @param repository Provides the tickets used when no location is set.
 * @param searchFunction The search function filtering tickets by location.
 */
internal class LocationTicketsCollector(
    private val repository: TicketListViewModel,
    private val searchFunction: (LocationId) -> Flow<PagingData<Ticket>>,
) {
    /**
     * Collect tickets based on search location.
     *
     * @param collector Cold [Flow] downstream handler.
     * @param location The search location.
     */
    suspend fun collect(
        collector: FlowCollector<PagingData<Ticket>>,
        location: LocationId?,
    ) {
        // A null location means no search is active, so the repository's emptyTickets flow is used
        // and searchFunction is not called.
        val tickets =
            if (location == null) {
                repository.emptyTickets
            } else {
                searchFunction(location)
            }
        // emitAll suspends until the chosen flow completes, so collect returns only after that,
        // and each call sticks with one flow.
        return collector.emitAll(tickets)
    }
}
