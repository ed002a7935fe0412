package com.dortano.compose.screens.payment

import com.dortano.core.common.value.Money
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow wrapper mapping a money flow to a till-cash state. */
class MappedTillFlow(
    private val source: Flow<Money>,
    private val till: TillStation,
) : Flow<TillCashState?> {
    override suspend fun collect(collector: FlowCollector<TillCashState?>) {
        // Each collect starts a new collection of the source and emits only non-null states.
        source.collect(MoneyCollector(collector, till))
    }
}
