package com.dortano.compose.session

import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream [SessionState] to its [SupabaseClient] while the state
 * is [SessionState.Active], and to null otherwise.
 */
class SupabaseClientFlow(
    private val upstream: Flow<SessionState>,
) : Flow<SupabaseClient?> {
    /**
     * Each collect subscribes to upstream anew; no state is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<SupabaseClient?>) =
        upstream.collect(SupabaseClientCollector(collector))
}
