/*
 * Converts each emitted PriceVariable list into a map keyed by name and forwards it to the wrapped
 * collector.
 */
package com.dortano.compose.screens.prices

import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.price.PriceVariable
import kotlinx.coroutines.flow.FlowCollector

class PriceVariablesMapCollector(
    private val collector: FlowCollector<Map<String, PriceVariableValue>>,
) : FlowCollector<List<PriceVariable>> {
    override suspend fun emit(value: List<PriceVariable>) {
        // If two variables share a name, the later one wins, and an empty list emits an empty map.
        val mapped = value.associate { it.name to it.value }
        collector.emit(mapped)
    }
}
