package com.dortano.compose.screens.cashdrawer

import com.dortano.core.model.LedgerEntry
import com.dortano.core.model.till.TillSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits, for each list of [LedgerEntry]s, how many of them record a till movement in [session].
 */
class MatchingCountFlow(
	private val source: Flow<List<LedgerEntry>>,
	private val session: TillSession,
) : Flow<Int> {
	
	/**
	 * Each collect subscribes to source afresh and emits one count per upstream list, including 0
	 * for an empty list.
	 */
	override suspend fun collect(collector: FlowCollector<Int>) {
		source.collect(
			MatchingCountCollector<List<LedgerEntry>>(
				downstream = collector,
				session = session,
			)
		)
	}
	
}
