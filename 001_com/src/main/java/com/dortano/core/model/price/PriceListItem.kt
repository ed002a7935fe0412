package com.dortano.core.model.price

import com.dortano.core.model.Commodity
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant

/** A commodity's price on a price list: one formula per weight tier, per [unit]. */
data class PriceListItem(
    val id: PriceListItemId,
    val priceListId: PriceListId,
    val commodity: Commodity,
    val effectiveDate: Instant,
    val unit: PricingUnit,
    val tiers: List<PriceTier>,
)
