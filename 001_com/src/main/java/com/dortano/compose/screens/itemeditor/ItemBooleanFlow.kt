/*
 * Turns a ticket flow into a boolean flow by collecting the source through a
 * PermissionGatedCollector wrapped around the caller's collector.
 */
package com.dortano.compose.screens.itemeditor

import com.dortano.core.model.Ticket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ItemBooleanFlow(
    private val source: Flow<Ticket>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return source.collect(PermissionGatedCollector(collector))
    }
}
