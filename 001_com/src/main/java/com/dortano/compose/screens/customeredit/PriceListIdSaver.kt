/*
 * Converts a PriceListId to its string form for saved UI state; a null id stays null.
 */
package com.dortano.compose.screens.customeredit

import androidx.compose.runtime.saveable.SaverScope
import com.dortano.core.model.price.PriceListId

private object PriceListIdSaver : (SaverScope, PriceListId?) -> String? {
    override fun invoke(scope: SaverScope, id: PriceListId?): String? = id?.toString()
}
