/*
 * Exposes a CustomerUi flow as a Customer flow by collecting source through a
 * ModelMappingCollector around the caller's collector.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.Customer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ItemSourceFlow(
    private val source: Flow<CustomerUi>,
) : Flow<Customer> {
    override suspend fun collect(collector: FlowCollector<Customer>) {
        source.collect(ModelMappingCollector(collector))
    }
}
