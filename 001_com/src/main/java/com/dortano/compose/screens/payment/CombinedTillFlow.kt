package com.dortano.compose.screens.payment

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/** Combined flow emitting the complete list of options, in the order of the given flows. */
class CombinedTillFlow(
    private val flows: Array<Flow<TillOption>>,
) : Flow<List<TillOption>> {
    override suspend fun collect(collector: FlowCollector<List<TillOption>>) {
        // combine emits nothing until every flow has emitted once, then re-emits the whole list,
        // in array order, on any change.
        collector.emitAll(combine(*flows) { it.toList() })
    }
}
