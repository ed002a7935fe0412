/*
 * Adapts a customer collector to receive tickets, forwarding each ticket's driver, or null for a
 * null ticket.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.model.Customer
import com.dortano.core.model.Ticket

import kotlinx.coroutines.flow.FlowCollector

class ModelMappingCollector<T>(private val collector: FlowCollector<Customer?>) : FlowCollector<Ticket?> {
    override suspend fun emit(value: Ticket?) = collector.emit(value?.driver)
}
