/*
 * Parses a UUID string into a PriceListId; malformed input makes Uuid.parse throw
 * IllegalArgumentException.
 */
package com.dortano.compose.screens.customeredit

import com.dortano.core.model.price.PriceListId
import kotlin.uuid.Uuid

private object PriceListIdParser : (String) -> PriceListId {
    override fun invoke(id: String): PriceListId = PriceListId(Uuid.parse(id))
}
