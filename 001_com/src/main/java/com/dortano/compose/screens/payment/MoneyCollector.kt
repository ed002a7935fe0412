package com.dortano.compose.screens.payment

import com.dortano.core.common.value.Money
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.FlowCollector

/** Collector mapping each money value to a till cash state for [MappedTillFlow]. */
class MoneyCollector(
    private val downstream: FlowCollector<TillCashState?>,
    private val till: TillStation,
) : FlowCollector<Money> {
    override suspend fun emit(value: Money) {
        // One state per money value, with the till's low-balance threshold.
        downstream.emit(TillCashState(expectedBalance = value, lowBalanceThreshold = till.lowBalanceThreshold))
    }
}
