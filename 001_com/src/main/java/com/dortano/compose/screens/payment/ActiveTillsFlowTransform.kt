package com.dortano.compose.screens.payment

import com.dortano.core.data.drawer.CashDrawerRepository
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Lambda backing the payment screen's `flatMapLatest`: turns the tills list into a combined
 * flow of options for the active tills, in list order, or an empty list when none is active.
 */
class ActiveTillsFlowTransform(
    private val tillRepository: CashDrawerRepository,
) {
    suspend fun invokeWith(
        collector: FlowCollector<List<TillOption>>,
        tills: List<TillStation>,
    ) {
        // Inactive tills are dropped first, so they never get an open-drawer query or an option.
        val activeTills = tills.filter { it.isActive }
        val flow: Flow<List<TillOption>> =
            if (activeTills.isEmpty()) {
                // An explicit empty list is emitted because with no active tills nothing is
                // combined, so consumers still receive a value.
                flowOf(emptyList())
            } else {
                CombinedTillFlow(
                    activeTills
                        .map<TillStation, Flow<TillOption>> { StationOptionFlow(tillRepository.getOpen(it.id), it) }
                        .toTypedArray(),
                )
            }
        collector.emitAll(flow)
    }
}
