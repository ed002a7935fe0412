/*
 * Maps an optional device ID to a flow of its till station, using the repository and account from
 * CashDrawerViewModel2, and forwards every value into the supplied collector.
 */
package com.dortano.compose.screens.cashdrawer

import com.dortano.core.model.DeviceId
import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Looks up the [TillStation] for the provided [DeviceId].
 */
class DeviceSessionsFlow(
	private val viewModel: CashDrawerViewModel2,
) {
	
	suspend fun createFlow(
		collector: FlowCollector<TillStation?>,
		input: DeviceId?,
	) {
		val uuid = input?.value
		val flow: Flow<TillStation?> =
			if (uuid == null) {
				// A null device ID yields one null value and skips the repository query.
				flowOf(null)
			} else {
				viewModel.repository.getDeviceSessions(viewModel.accountId, uuid)
			}
		
		// emitAll suspends until the chosen flow completes, so a repository flow that keeps
		// emitting keeps this call running.
		collector.emitAll(flow)
	}
	
}
