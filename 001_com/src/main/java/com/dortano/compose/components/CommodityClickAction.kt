/*
 * Binds a commodity to a selection callback as a no-argument function that passes it on.
 */
package com.dortano.compose.components

import com.dortano.core.model.Commodity

private class CommodityClickAction(
    private val onSelect: (Commodity) -> Unit,
    private val commodity: Commodity,
) : () -> Unit {
    override fun invoke() = onSelect(commodity)
}
