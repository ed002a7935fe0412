package com.dortano.compose.screens.prices

import com.dortano.core.model.Commodity
import com.dortano.core.model.price.PriceListItem

/**
 * A commodity paired with its price.
 *
 * @param commodity The commodity being edited.
 * @param price     The associated [PriceListItem], or `null` when there is none.
 */
internal data class PriceEdit(
    val commodity: Commodity,
    val price: PriceListItem?
)
