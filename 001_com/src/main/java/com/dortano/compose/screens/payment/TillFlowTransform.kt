package com.dortano.compose.screens.payment

import com.dortano.core.common.value.Money
import com.dortano.core.data.drawer.CashDrawerRepository
import com.dortano.core.data.drawer.CashDrawerService
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Lambda backing the payment screen's `flatMapLatest`: swaps the upstream selected-till flow for
 * the cash-state flow of that till's open drawer, or `flowOf(null)` when no drawer is open or
 * no till is selected.
 */
class TillFlowTransform(
    private val tillRepository: CashDrawerRepository,
    private val detailRepository: CashDrawerService,
) {
    suspend fun invokeWith(
        collector: FlowCollector<TillCashState?>,
        till: TillStation?,
    ) {
        val flow =
            if (till == null) {
                // With no till selected, a single null clears any earlier cash state.
                flowOf<TillCashState?>(null)
            } else {
                // flatMapLatest cancels the previous drawer's cash observation when the open
                // drawer changes, so cash from a closed drawer is not emitted.
                tillRepository
                    .getOpen(till.id)
                    .flatMapLatest { drawer ->
                        if (drawer == null) flowOf<Money?>(null) else detailRepository.observeCurrentCash(drawer.id)
                    }.map { cash ->
                        cash?.let { TillCashState(expectedBalance = it, lowBalanceThreshold = till.lowBalanceThreshold) }
                    }
            }
        // This suspends until the flow completes or the outer flatMapLatest cancels it.
        collector.emitAll(flow)
    }
}
