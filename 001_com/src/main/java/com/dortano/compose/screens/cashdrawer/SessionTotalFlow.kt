package com.dortano.compose.screens.cashdrawer

import com.dortano.core.common.value.Money
import com.dortano.core.model.till.TillSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Lookup the balance for the provided [TillSession].
 */
class SessionTotalFlow(
	private val viewModel: CashDrawerViewModel2,
) {
	
	suspend fun createFlow(
		collector: FlowCollector<Money>,
		input: TillSession?,
	) {
		// Without a session the balance is Money.ZERO, emitted once, rather than a repository
		// total.
		val flow: Flow<Money> =
			if (input == null) {
				flowOf(Money.ZERO)
			} else {
				viewModel.movementRepository.totalFor(input.id)
			}
		
		// Suspends while forwarding totals.
		collector.emitAll(flow)
	}
	
}
