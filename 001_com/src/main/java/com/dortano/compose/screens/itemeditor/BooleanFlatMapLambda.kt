package com.dortano.compose.screens.itemeditor

import com.dortano.core.model.Item
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

class BooleanFlatMapLambda(
    private val owner: ItemEditViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Boolean>,
        item: Item?,
    ) {
        // A null item emits no booleans. Otherwise each ticket becomes its TicketRules.canEdit
        // result.
        collector.emitAll(if (item != null) {
            BooleanFlow(owner.printerRepository.ticketsFor(item.id))
        } else emptyFlow())
    }
}
