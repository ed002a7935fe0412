/*
 * Exposes a ticket flow as a flow of each ticket's driver, with null tickets giving null.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.Customer
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TicketItemFlow(
    private val source: Flow<Ticket?>,
) : Flow<Customer?> {
    override suspend fun collect(collector: FlowCollector<Customer?>) {
        // Every collect re-collects source.
        source.collect(TicketItemCollector(collector))
    }
}
