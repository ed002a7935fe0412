/*
 * A cold flow that subscribes to the ticket source on each collect and maps its pages into search
 * results tagged with one generation.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.paging.PagingData
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchPagingFlow(
    private val source: Flow<PagingData<Ticket>>,
    private val generation: Int,
) : Flow<PagingData<TicketSearchResult>> {
    override suspend fun collect(collector: FlowCollector<PagingData<TicketSearchResult>>) {
        // Each collect call wraps its own collector, so separate collectors never share a mapping
        // wrapper.
        source.collect(PagingMapCollector(collector, generation))
    }
}
