/*
 * Wraps another flow of till-station ids and passes each value, nulls included, unchanged and in
 * order to the collector, so collecting this flow simply collects the source.
 */
package com.dortano.compose.screens.tillstations

import com.dortano.core.model.till.TillStationId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TillStationIdFlow(private val source: Flow<TillStationId?>) : Flow<TillStationId?> {
    override suspend fun collect(collector: FlowCollector<TillStationId?>) {
        source.collect(object : FlowCollector<TillStationId?> {
            override suspend fun emit(value: TillStationId?) {
                collector.emit(value)
            }
        })
    }
}
