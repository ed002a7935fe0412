/*
 * Turns one station's session flow into a flow of TillOption values for that station.
 */
package com.dortano.compose.screens.payment

import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StationOptionFlow(
    private val upstream: Flow<TillSession?>,
    private val station: TillStation,
) : Flow<TillOption> {
    override suspend fun collect(collector: FlowCollector<TillOption>) {
        // Each collect starts a new upstream collection with its own adapter.
        upstream.collect(StationOptionCollector(collector, station))
    }
}
