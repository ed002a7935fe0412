/*
 * Forwards each ticket's activeDeviceId to the wrapped collector.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.DeviceId
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdCollector(
    private val downstream: FlowCollector<DeviceId?>,
) : FlowCollector<Ticket?> {
    override suspend fun emit(value: Ticket?) {
        // A null ticket emits null, not nothing.
        downstream.emit(value?.activeDeviceId)
    }
}
