/*
 * A material the yard deals in, placed in a category and measured in a unit, with purchasable,
 * sellable and publicPrice flags and optional colours.
 */
package com.dortano.core.model

import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant

data class Commodity(
    val id: CommodityId,
    val accountId: AccountId,
    val buttonName: String?,
    val categoryId: CategoryId,
    val name: String,
    val unitOfMeasure: UnitOfMeasure,
    val isVehicle: Boolean,
    val textColor: String?,
    val backgroundColor: String?,
    val purchasable: Boolean,
    val sellable: Boolean,
    val publicPrice: Boolean,
    val modifiedAt: Instant,
    val deletedAt: Instant?,
) {
    /**
     * The id as UUID text.
     */
    val key: String get() = id.toString()
}
