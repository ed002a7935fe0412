/*
 * Turns the current till session into a stream of counts for a collector: a constant zero with no
 * session, or otherwise a flow built from the user's observed device data and that session.
 */
package com.dortano.compose.screens.cashdrawer

import com.dortano.core.model.till.TillSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class CashDrawerCountCollector(
    private val viewModel: CashDrawerViewModel2,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Int>,
        value: TillSession?,
    ) {
        // Without a session the count is zero
        val flow: Flow<Int> =
            if (value == null) {
                flowOf(0)
            } else {
                SessionCountFlow(viewModel.deviceRepository.observe(viewModel.userId), value)
            }
        // emitAll suspends the caller until the chosen flow completes.
        collector.emitAll(flow)
    }
}
