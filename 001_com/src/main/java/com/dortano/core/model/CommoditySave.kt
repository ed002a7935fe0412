package com.dortano.core.model

import com.dortano.core.model.weight.UnitOfMeasure

/** A commodity as the editor saves it, new (with a fresh id) or changed. */
data class CommoditySave(
    val id: CommodityId,
    val accountId: AccountId,
    val name: String,
    val buttonName: String?,
    val categoryId: CategoryId,
    val unitOfMeasure: UnitOfMeasure,
    val isVehicle: Boolean,
    val textColor: String?,
    val backgroundColor: String?,
    val purchasable: Boolean,
    val sellable: Boolean,
    val publicPrice: Boolean,
)
