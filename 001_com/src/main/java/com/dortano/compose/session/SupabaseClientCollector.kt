/*
 * Emits one value downstream per session state: the Active state's client, otherwise null;
 * SupabaseClientFlow wraps each collector in this.
 */
package com.dortano.compose.session

import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.flow.FlowCollector

class SupabaseClientCollector(
    private val downstream: FlowCollector<SupabaseClient?>,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        downstream.emit((value as? SessionState.Active)?.client)
    }
}
