/*
 * Maps an optional till station to a flow of its till session, queried from CashDrawerViewModel2's
 * session repository by the station's id, and forwards every value into the supplied collector.
 */
package com.dortano.compose.screens.cashdrawer

import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Looks up the [TillSession] for the provided [TillStation].
 */
class SessionItemsFlow(
	private val viewModel: CashDrawerViewModel2,
) {
	
	suspend fun createFlow(
		collector: FlowCollector<TillSession?>,
		input: TillStation?,
	) {
		val flow: Flow<TillSession?> =
			if (input == null) {
				// Without a station a single null is emitted, and createFlow returns right after
				// it without querying.
				flowOf(null)
			} else {
				viewModel.sessionRepository.sessionsFor(deviceId = input.id)
			}
		
		collector.emitAll(flow)
	}
	
}
