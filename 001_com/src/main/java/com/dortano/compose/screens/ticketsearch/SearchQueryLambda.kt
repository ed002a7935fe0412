/*
 * Turns a location and search arguments into search results for the owning view model. It
 * increments the owner's generation counter, then emits everything from the repository search,
 * wrapped so each result carries that new generation.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.paging.PagingData
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketSearchArguments
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class SearchQueryLambda(private val owner: TicketSearchViewModel) {
    suspend fun spawn(
        collector: FlowCollector<PagingData<TicketSearchResult>>,
        input: Pair<LocationId?, TicketSearchArguments>,
    ) {
        val (location, args) = input
        // Every new query bumps the generation, which is handed down to the mapped results.
        val generation = owner.generation + 1
        // The counter is written back before collection starts, so the next query builds on it;
        // for example, 3 becomes 4 here.
        owner.generation = generation
        // emitAll suspends while the search flow is collected, so spawn returns only when that
        // flow completes or is cancelled.
        collector.emitAll(
            SearchPagingFlow(
                source = owner.repository.search(location, args, owner.uuid),
                generation = generation,
            ),
        )
    }
}
