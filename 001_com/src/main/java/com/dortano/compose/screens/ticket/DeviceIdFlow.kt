/*
 * Exposes a ticket flow as a flow of each ticket's active device id.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.DeviceId
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdFlow(
    private val source: Flow<Ticket?>,
) : Flow<DeviceId?> {
    override suspend fun collect(collector: FlowCollector<DeviceId?>) {
        // Every collect re-collects source.
        source.collect(DeviceIdCollector(collector))
    }
}
