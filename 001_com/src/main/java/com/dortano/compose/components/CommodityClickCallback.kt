/*
 * Captures a commodity and a selection callback so that a later invocation reports that commodity.
 */
package com.dortano.compose.components

import com.dortano.core.model.Commodity

private class CommodityClickCallback(
    private val onSelect: (Commodity) -> Unit,
    private val commodity: Commodity,
) : () -> Unit {
    override fun invoke() = onSelect(commodity)
}
