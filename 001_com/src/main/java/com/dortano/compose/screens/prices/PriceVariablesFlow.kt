/*
 * Adapts a flow of PriceVariable lists into a flow of name-to-value maps, wrapping the downstream
 * collector in a new mapper on each collect call.
 */
package com.dortano.compose.screens.prices

import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.price.PriceVariable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceVariablesFlow(private val upstream: Flow<List<PriceVariable>>) :
    Flow<Map<String, PriceVariableValue>> {
    override suspend fun collect(collector: FlowCollector<Map<String, PriceVariableValue>>) {
        upstream.collect(PriceVariablesMapCollector(collector))
    }
}
