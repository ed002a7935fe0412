package com.dortano.compose.screens.prices

import com.dortano.core.model.price.PriceList
import kotlinx.coroutines.flow.FlowCollector

private class PriceListSelector(private val viewModel: PricesViewModel) :
    FlowCollector<List<PriceList>> {
    override suspend fun emit(value: List<PriceList>) {
        selectDefaultPriceList(value)
    }

    // Selects the default list, or else the one with the lowest number, if nothing is selected yet
    private fun selectDefaultPriceList(value: List<PriceList>) {
        // Only picks when nothing is selected, so a user choice is never overwritten; the empty
        // check also keeps minBy from throwing.
        if (viewModel._selectedPriceList.value == null && value.isNotEmpty()) {
            val defaultPriceList = value.find { it.isDefault } ?: value.minBy { it.name }
            viewModel._selectedPriceList.value = defaultPriceList.id
            viewModel._defaultChecked.value = false
        }
    }
}
