/*
 * Checks a commodity name against the current UI state and writes the matching error message into
 * a Compose state holder, or null when the name is acceptable.
 */
package com.dortano.compose.screens.commodity

import androidx.compose.runtime.MutableState
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity_name_required
import com.dortano.compose.generated.resources.commodity_name_taken
import com.dortano.core.model.CommodityId
import org.jetbrains.compose.resources.StringResource

internal class CommodityNameLookup(private val uiState: CommodityUiState, private val commodityId: CommodityId, private val state: MutableState<StringResource?>) {
    // Reports a blank name, or a name already used (ignoring case) by another commodity.
    suspend fun lookupName(name: String) {
        val message = if (name.isBlank()) {
            Res.string.commodity_name_required
        } else {
            // Only the entered name is trimmed, so stored names are compared as they are. The
            // commodity with commodityId is skipped, so keeping its own name passes.
            if (uiState.commodities.any { it.name.equals(name.trim(), ignoreCase = true) && it.id != commodityId }) {
                Res.string.commodity_name_taken
            } else {
                null
            }
        }
        // Writing null clears any earlier error.
        state.value = message
    }
}
