/*
 * Maps each ticket to TicketRules.canEdit and forwards that boolean downstream, one emission per
 * ticket, in order.
 */
package com.dortano.compose.screens.itemeditor

import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketRules
import kotlinx.coroutines.flow.FlowCollector

class BooleanCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Ticket> {
    override suspend fun emit(value: Ticket) {
        downstream.emit(TicketRules.canEdit(value))
    }
}
