/*
 * Flattens a nullable item into its tickets: a null item emits nothing, otherwise every ticket
 * from ticketsFor(item.id) is forwarded.
 */
package com.dortano.compose.screens.itemeditor

import com.dortano.core.model.Item
import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

class ItemFlatMapLambda(
    private val owner: ItemEditViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Ticket>,
        item: Item?,
    ) {
        // emitAll suspends until the ticket flow completes, so this call returns only after all
        // tickets are forwarded.
        collector.emitAll(if (item != null) owner.printerRepository.ticketsFor(item.id) else emptyFlow())
    }
}
