/*
 * Streams the open tickets of one location into a collector, combined with the view model's own
 * ticket.
 */
package com.dortano.compose.screens.flow

import com.dortano.core.data.TicketRepository3
import com.dortano.core.model.LocationId
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketStatus
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

internal class LocationTicketsFlow(private val repository: TicketRepository3, private val viewModel: ItemMoveViewModel) {

    suspend fun collectTickets(collector: FlowCollector<ImmutableList<Ticket>>, locationId: LocationId?) {
        // Without a location nothing is emitted
        val flow = if (locationId?.value == null) {
            // An empty flow completes at once, so emitAll below returns straight away.
            emptyFlow()
        } else {
            // combine waits until both the open-ticket list and the single ticket have emitted
            // once, then calls TicketCombiner again whenever either changes.
            TicketListFlow(
                combine(
                    repository.observeTickets(locationId.value, TicketStatus.OPEN),
                    viewModel.repository.observeTicket(viewModel.ticketId),
                    TicketCombiner()
                )

            )
        }
        // Suspends the caller for as long as the chosen flow runs, forwarding each value to the
        // collector.
        collector.emitAll(flow)
    }
}
