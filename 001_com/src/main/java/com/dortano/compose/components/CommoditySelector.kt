package com.dortano.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.category_selector_selector_label
import com.dortano.compose.generated.resources.commodityLabel
import com.dortano.core.model.Commodity
import com.dortano.core.model.CommodityId
import org.jetbrains.compose.resources.stringResource

/**
 * Like CategorySelectorWithAny: lists a leading "any" entry before the commodities; choosing it
 * reports null to onChange.
 */
@Composable
fun CommoditySelectorWithAny(
    commodities: List<Commodity>,
    selectedId: CommodityId?,
    onChange: (CommodityId?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An id with no matching commodity is treated like null, so the "any" entry shows as selected.
    val selected = selectedId?.let { id -> commodities.firstOrNull { it.id == id } }
    val items = listOf<Commodity?>(null) + commodities
    val memoizedOnChange = remember(onChange) {
        { commodity: Commodity? -> onChange(commodity?.id) }
    }
    DropdownField(
        selected = selected,
        options = items,
        label = stringResource(Res.string.commodityLabel),
        itemLabel = { it?.name ?: stringResource(Res.string.category_selector_selector_label) },
        onSelected = memoizedOnChange,
        modifier = modifier,
    )
}
