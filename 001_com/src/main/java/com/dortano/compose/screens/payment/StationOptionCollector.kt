/*
 * Adapts a stream of till sessions for one station into TillOption emissions, one for each value
 * received.
 */
package com.dortano.compose.screens.payment

import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.FlowCollector

class StationOptionCollector(
    private val downstream: FlowCollector<TillOption>,
    private val station: TillStation,
) : FlowCollector<TillSession?> {
    override suspend fun emit(value: TillSession?) {
        // Null maps to hasOpenSession false, and any non-null session counts as open.
        downstream.emit(
            TillOption(
                station = station,
                hasOpenSession = value != null,
            )
        )
    }
}
