/*
 * Forwards the locationId of each ticket to the wrapped collector.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.LocationId
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.FlowCollector

internal class LocationIdCollector(
    private val downstream: FlowCollector<LocationId>,
) : FlowCollector<Ticket> {
    override suspend fun emit(value: Ticket) {
        // Tickets are non-null, so none are dropped.
        downstream.emit(value.locationId)
    }
}
