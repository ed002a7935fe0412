package com.dortano.compose.screens.itemeditor

import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits exactly one TicketRules.canEdit result per ticket, in order. It runs in the collector's
 * coroutine.
 */
class BooleanFlow(
    private val source: Flow<Ticket>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return source.collect(BooleanCollector(collector))
    }
}
