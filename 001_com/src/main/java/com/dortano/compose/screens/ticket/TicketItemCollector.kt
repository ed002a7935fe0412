/*
 * Forwards each ticket's driver to the wrapped collector.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.Customer
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.FlowCollector

internal class TicketItemCollector(
    private val downstream: FlowCollector<Customer?>,
) : FlowCollector<Ticket?> {
    override suspend fun emit(value: Ticket?) {
        // A null ticket emits null rather than being skipped.
        downstream.emit(value?.driver)
    }
}
