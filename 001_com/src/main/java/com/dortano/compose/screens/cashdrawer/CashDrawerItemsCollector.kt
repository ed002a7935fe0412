/*
 * Turns the current till session into a stream of till entry lists for a collector, emitting one
 * empty list when there is no session and otherwise forwarding the movement repository's source
 * for that session's id.
 */
package com.dortano.compose.screens.cashdrawer

import com.dortano.core.model.till.TillEntry
import com.dortano.core.model.till.TillSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class CashDrawerItemsCollector(
    private val viewModel: CashDrawerViewModel2,
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<TillEntry>>,
        value: TillSession?,
    ) {
        // Without a session there are no entries to show
        val flow: Flow<List<TillEntry>> =
            if (value == null) {
                flowOf(emptyList())
            } else {
                viewModel.movementRepository.source(value.id)
            }
        // Suspends the caller until the chosen flow completes.
        collector.emitAll(flow)
    }
}
