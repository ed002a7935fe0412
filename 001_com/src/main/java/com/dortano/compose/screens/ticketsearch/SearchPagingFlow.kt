package com.dortano.compose.screens.ticketsearch

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collection re-collects source and tags every page with the generation fixed at
 * construction.
 */
class SearchPagingFlow(
    private val source: Flow<PagingData<TicketSearchResult>>,
    private val generation: Int,
) : Flow<PagingData<TicketSearchResult>> {
    override suspend fun collect(collector: FlowCollector<PagingData<TicketSearchResult>>) {
        source.collect(PagingMapCollector(collector, generation))
    }
}
