/*
 * Emits one value downstream per session state: the Active state's user, otherwise null;
 * EnrolledUserFlow wraps each collector in this.
 */
package com.dortano.compose.session

import kotlinx.coroutines.flow.FlowCollector

class EnrolledUserCollector(
    private val downstream: FlowCollector<EnrolledUser?>,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        downstream.emit((value as? SessionState.Active)?.user)
    }
}
