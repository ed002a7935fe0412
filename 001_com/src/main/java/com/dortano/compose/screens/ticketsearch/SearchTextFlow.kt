/*
 * Exposes the trimmed text of each search-arguments emission as a cold string flow by wrapping the
 * downstream collector.
 */
package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.TicketSearchArguments
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchTextFlow(private val source: Flow<TicketSearchArguments>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Trimming turns "  bus " into "bus", and whitespace-only text becomes empty.
        source.collect(SearchTextCollector(collector))
    }
}
