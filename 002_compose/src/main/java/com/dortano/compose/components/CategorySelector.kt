package com.dortano.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.ConnectionStrings
import com.dortano.compose.generated.resources.ResourceIds
import com.dortano.compose.generated.resources.StringResources
import com.dortano.core.model.Category
import com.dortano.core.model.CategoryId
import org.jetbrains.compose.resources.stringResource

/**
 * Lists a leading "any" entry before the categories; choosing it reports null to onChange.
 */
@Composable
fun CategorySelectorWithAny(
    categories: List<Category>,
    selectedId: CategoryId?,
    onChange: (CategoryId?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An id with no matching category is treated like null, so the "any" entry shows as selected.
    val selected = selectedId?.let { id -> categories.firstOrNull { it.id == id } }
    // The null placeholder must come first so "any" is the top entry.
    val items = listOf<Category?>(null) + categories
    val anyLabel = stringResource(ConnectionStrings.selectorLabel(ResourceIds.Strings))
    
    // Remembered per onChange instance
    val memoizedOnChange = remember(onChange) {
        { category: Category? ->
            onChange(category?.id)
        }
    }
    
    ExposedDropdown<Category?>(
        selectedItem = selected,
        items = items,
        label = anyLabel,
        itemText = @Composable { it: Category? ->
            it?.name ?: stringResource(StringResources.anyCategory(ResourceIds.Strings))
        },
        onSelect = memoizedOnChange,
        modifier = modifier,
    )
}
