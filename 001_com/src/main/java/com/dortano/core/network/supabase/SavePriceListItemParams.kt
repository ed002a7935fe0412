/*
 * Pairs one price list item with its tiers as one serializable object under snake_case keys.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceTierSave
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An empty tier list serializes as an empty array.
 */
@Serializable
private data class SavePriceListItemParams(
    @SerialName("price_list_item") val priceListItem: PriceListItemSave,
    @SerialName("price_tiers") val priceTiers: List<PriceTierSave>,
)
