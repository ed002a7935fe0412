/*
 * Forwards the trimmed text of each emitted value downstream, and any value that is not
 * TicketSearchArguments makes the cast throw.
 */
package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.TicketSearchArguments
import kotlinx.coroutines.flow.FlowCollector

class SearchTextCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as TicketSearchArguments).text.trim())
    }
}
