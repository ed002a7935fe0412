package com.dortano.core.model.price

import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant

/** A price the price editor asks to save. */
data class PriceListItemSaveRequest(
    val id: PriceListItemId,
    val commodityId: CommodityId,
    val priceListId: PriceListId,
    val tiers: List<PriceTier>,
    val effectiveDate: Instant,
    val pricingUnit: PricingUnit,
)
