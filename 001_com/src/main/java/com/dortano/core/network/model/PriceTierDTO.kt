/*
 * Describes one price tier as JSON: a price list item id, optional minimum and maximum weights
 * decoded through WeightSerializer, and a formula string.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.WeightSerializer
import com.dortano.core.model.price.PriceListItemId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings every key must be present, though
 * either weight may be JSON null.
 */
@Serializable
data class PriceTierDTO(
    @SerialName("price_list_item_id")
    val priceListItemId: PriceListItemId,
    @SerialName("min_weight")
    @Serializable(with = WeightSerializer::class)
    val minWeight: Weight?,
    @SerialName("max_weight")
    @Serializable(with = WeightSerializer::class)
    val maxWeight: Weight?,
    val formula: String,
)
