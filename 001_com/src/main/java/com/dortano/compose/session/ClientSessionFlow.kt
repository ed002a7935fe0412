package com.dortano.compose.session

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

class ClientSessionFlow {
    /** Forwards the session status of [client], or nothing when there is no client. */
    suspend fun collectSessionFlow(collector: FlowCollector<SessionStatus>, client: SupabaseClient?) {
        // A null client gives an empty flow, so nothing is emitted and this returns at once.
        val auth = if (client != null) client.auth else null
        (auth?.sessionStatus ?: emptyFlow()).also { flow -> collector.emitAll(flow) }
    }
}
