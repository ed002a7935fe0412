/*
 * Describes one price list item as it is exchanged over the network, encoded and decoded by
 * kotlinx.serialization, with snake_case wire keys mapped onto camelCase properties.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The tier list uses the singular wire key price_tier. No property has a default, so every key
 * must be present when decoding; id needs no rename because its wire key already matches.
 */
@Serializable
data class PriceListItemDTO(
    val id: PriceListItemId,
    @SerialName("account_id")
    val accountId: AccountId,
    @SerialName("commodity_id")
    val commodityId: CommodityId,
    @SerialName("modified_at")
    val modifiedAt: Instant,
    @SerialName("price_list_id")
    val priceListId: PriceListId,
    @SerialName("effective_date")
    val effectiveDate: Instant,
    @SerialName("pricing_unit")
    val pricingUnit: PricingUnit,
    @SerialName("price_tier")
    val priceTiers: List<PriceTierDTO>
)
