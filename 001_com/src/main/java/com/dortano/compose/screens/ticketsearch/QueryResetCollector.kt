package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.TicketSearchArguments
import kotlinx.coroutines.flow.FlowCollector

/**
 * Strip query when emitting search arguments.
 *
 * @param downstream The collector receiving modified values.
 */
internal class QueryResetCollector(
    private val downstream: FlowCollector<TicketSearchArguments>,
) : FlowCollector<TicketSearchArguments> {
    /**
     * Strips the search term.
     */
    override suspend fun emit(value: TicketSearchArguments) =
        downstream.emit(
            value.copy(text = ""),
        )
}
