/*
 * Exposes the categories of one list and a filtered commodity stream driven by a search query and
 * an optional selected category. The UI writes the query through setSearchQuery and the selection
 * directly into selectedCommodity, and filteredItems reacts to both.
 */
package com.dortano.compose.screens.commoditylist

import androidx.lifecycle.ViewModel
import com.dortano.core.common.util.combineTransformPair as combineLatest
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll

class CommodityListViewModel constructor(
    adjustmentRepository: AdjustmentRepository,
    commodityFilterSource: CommodityFilterSource,
    private val listId: Uuid
) : ViewModel() {
    val commodities: Flow<List<Category>> = adjustmentRepository.categoriesFor(listId)

    private val searchQuery: MutableStateFlow<String> = MutableStateFlow(value = "")

    /**
     * Read-only view of searchQuery, so callers must change it through setSearchQuery.
     */
    val query: StateFlow<String> = searchQuery

    val selectedCommodity: MutableStateFlow<Category?> = MutableStateFlow(value = null)

    /**
     * Blank queries become null, so a query of "  " asks the filter source for no text match; a
     * null selection likewise passes a null category id.
     */
    val filteredItems: Flow<List<Commodity>> = combineLatest(
        query,
        selectedCommodity
    ) { query, selectedCommodity ->
        emitAll(
            flow = commodityFilterSource.filter(
                selectedCommodity?.id,
                query.takeIf { it.isNotBlank() }
            )
        )
    }

    fun setSearchQuery(query: String) {
        searchQuery.value = query
    }
}
