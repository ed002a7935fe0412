/*
 * Turns a device id into a flow of till station ids and emits all of it into the receiving
 * collector. A missing device id or a null value inside it yields a single null. Otherwise the
 * stations the repository returns for the view model's account and that device are mapped to their
 * ids.
 */
package com.dortano.compose.screens.tillstations

import com.dortano.core.model.DeviceId
import com.dortano.core.model.till.TillStationId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class TillStationsForDevice(
    private val outer: TillStationsViewModel
) : suspend FlowCollector<TillStationId?>.(DeviceId?) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<TillStationId?>,
        deviceId: DeviceId?
    ) {
        val raw = deviceId?.value

        val flow: Flow<TillStationId?> = if (raw == null) {
            flowOf<TillStationId?>(null)
        } else {
            val stations = outer.repository
                .stationsOf(outer.accountId, raw)
            // Re-emits each station of the device as its id
            object : Flow<TillStationId?> {
                override suspend fun collect(downstream: FlowCollector<TillStationId?>) {
                    // A new adapter wraps each downstream, so the repository flow is collected
                    // again for every collector.
                    stations.collect(TillStationIdCollector(downstream))
                }
            }
        }

        collector.emitAll(flow)
    }
}
