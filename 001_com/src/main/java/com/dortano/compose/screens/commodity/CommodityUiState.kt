/*
 * Immutable state of the commodity edit screen. Only accountId must be given, and every other
 * field has a default.
 */
package com.dortano.compose.screens.commodity

import com.dortano.core.model.AccountId
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.weight.UnitOfMeasure

data class CommodityUiState(val accountId: AccountId, val defaultUnitOfMeasure: UnitOfMeasure = UnitOfMeasure.POUND, val commodity: Commodity? = null, val loaded: Boolean = false, val categories: List<Category> = emptyList(), val commodities: List<Commodity> = emptyList(), val busy: Boolean = false, val navigateBack: Boolean = false, val canEdit: Boolean = false) {
    /**
     * Only a non-null commodity and canEdit are checked. The busy and loaded flags are ignored
     * here.
     */
    fun canSave(): Boolean {
        return commodity != null && canEdit
    }
}
