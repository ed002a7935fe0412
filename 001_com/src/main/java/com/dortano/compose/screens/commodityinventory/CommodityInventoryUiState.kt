/*
 * Immutable snapshot of one commodity's inventory screen, holding its loose weight alongside its
 * packages; the defaulted fields let a state be built before busy status or events exist.
 */
package com.dortano.compose.screens.commodityinventory

import com.dortano.core.common.value.Weight
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.weight.UnitOfMeasure

data class CommodityInventoryUiState(
    val loaded: Boolean,
    val commodityId: CommodityId,
    val name: String,
    val looseInventory: Weight,
    val packages: List<ShipmentPackage>,
    val isVehicle: Boolean,
    val unitOfMeasure: UnitOfMeasure? = null,
    val busy: Boolean = false,
    val events: List<InventoryEvent> = emptyList(),
)
