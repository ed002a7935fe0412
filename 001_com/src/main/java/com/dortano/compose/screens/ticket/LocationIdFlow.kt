/*
 * Exposes a ticket flow as a flow of each ticket's location id.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.LocationId
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocationIdFlow(
    private val source: Flow<Ticket>,
) : Flow<LocationId> {
    override suspend fun collect(collector: FlowCollector<LocationId>) {
        // Every collect re-collects source; nothing is cached.
        source.collect(LocationIdCollector(collector))
    }
}
