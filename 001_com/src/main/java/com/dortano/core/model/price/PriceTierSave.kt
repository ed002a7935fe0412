/*
 * One weight tier of a price list item as serialized, with snake_case names; a null minWeight or
 * maxWeight leaves that end open, as in PriceTier.
 */
package com.dortano.core.model.price

import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PriceTierSave(
    @SerialName("price_list_item_id") val priceListItemId: PriceListItemId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("min_weight") val minWeight: Weight?,
    @SerialName("max_weight") val maxWeight: Weight?,
    val formula: String,
)
