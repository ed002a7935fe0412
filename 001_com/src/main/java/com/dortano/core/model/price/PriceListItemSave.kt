/*
 * The price list item as serialized, with snake_case field names; unlike PriceListItemSaveRequest
 * it adds the account id and holds no tiers, which are PriceTierSave values pointing back by
 * priceListItemId.
 */
package com.dortano.core.model.price

import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PriceListItemSave(
    val id: PriceListItemId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("commodity_id") val commodityId: CommodityId,
    @SerialName("price_list_id") val priceListId: PriceListId,
    @SerialName("effective_date") val effectiveDate: Instant,
    @SerialName("pricing_unit") val pricingUnit: PricingUnit,
)
