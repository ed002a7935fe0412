package com.dortano.compose.screens.prices

import com.dortano.core.common.value.PriceVariableValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

private class VariablesLoader(private val viewModel: PricesViewModel) {
    // Waits for the first non-null variables map; the scope is not used
    suspend fun loadVariables(scope: CoroutineScope): Map<String, PriceVariableValue> {
        // Suspends until the first non-null map arrives; if variables stays null, this never
        // returns.
        return viewModel.variables.filterNotNull().first()
    }
}
