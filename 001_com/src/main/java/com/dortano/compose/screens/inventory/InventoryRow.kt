/*
 * Holds one commodity's inventory line, keeping packaged and loose weight as separate values.
 */
package com.dortano.compose.screens.inventory

import com.dortano.core.common.value.Weight
import com.dortano.core.model.CommodityId

data class InventoryRow(
    val commodityId: CommodityId,
    val commodityName: String,
    val packagedWeight: Weight,
    val looseWeight: Weight
)
