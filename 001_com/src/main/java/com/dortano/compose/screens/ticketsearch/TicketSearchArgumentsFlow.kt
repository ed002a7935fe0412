package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.TicketSearchArguments
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-emits search arguments from the source flow with the query cleared.
 *
 * @param source Upstream [TicketSearchArguments].
 */
internal class TicketSearchArgumentsFlow(
    private val source: Flow<TicketSearchArguments>,
) : Flow<TicketSearchArguments> {
    /**
     * Collect through [QueryResetCollector].
     */
    override suspend fun collect(collector: FlowCollector<TicketSearchArguments>) {
        // Every upstream value is passed through QueryResetCollector, so downstream never sees the
        // original query; collection ends when source ends.
        source.collect(
            QueryResetCollector(collector),
        )
    }
}
