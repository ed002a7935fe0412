package com.dortano.compose.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream [SessionState] to its [EnrolledUser] while the state
 * is [SessionState.Active], and to null otherwise.
 */
class EnrolledUserFlow(
    private val upstream: Flow<SessionState>,
) : Flow<EnrolledUser?> {
    /**
     * Each collect starts a separate upstream collection that emits one value per upstream state.
     */
    override suspend fun collect(collector: FlowCollector<EnrolledUser?>) =
        upstream.collect(
            EnrolledUserCollector(
                downstream = collector
            )
        )
}
