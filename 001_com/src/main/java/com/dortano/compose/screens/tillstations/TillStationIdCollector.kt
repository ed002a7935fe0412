/*
 * Adapts a collector of till station ids so it can collect till stations, passing only each
 * station's id to the wrapped downstream collector.
 */
package com.dortano.compose.screens.tillstations

import com.dortano.core.model.till.TillStation
import com.dortano.core.model.till.TillStationId
import kotlinx.coroutines.flow.FlowCollector

class TillStationIdCollector(
    private val downstream: FlowCollector<TillStationId?>
) : FlowCollector<TillStation?> {
    override suspend fun emit(value: TillStation?) {
        // A null station is passed downstream as null.
        downstream.emit(value?.id)
    }
}
