/*
 * For each ledger list it receives, counts the entries whose change is a till movement for the
 * given session and emits that count downstream.
 */
package com.dortano.compose.screens.cashdrawer

import com.dortano.core.model.Change
import com.dortano.core.model.LedgerEntry
import com.dortano.core.model.till.TillSession
import kotlinx.coroutines.flow.FlowCollector

class MatchingCountCollector<T>(
	private val downstream: FlowCollector<Int>,
	private val session: TillSession,
) : FlowCollector<List<LedgerEntry>> {
	
	override suspend fun emit(value: List<LedgerEntry>) {
		// An empty list still emits 0, so every upstream list yields exactly one downstream value.
		downstream.emit(
			value.count { ledgerEntry ->
				(ledgerEntry.change as? Change.RecordTillMovement)
					?.sessionId == session.id
			}
		)
	}
	
}
