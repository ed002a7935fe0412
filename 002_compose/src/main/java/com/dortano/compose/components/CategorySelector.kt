/*
 * Renders a category dropdown whose first entry is null, standing for any category, and reports
 * the chosen category's id, or null for that entry, through onChange.
 */
package com.dortano.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.category_selector_any_category
import com.dortano.compose.generated.resources.category_selector_selector_label
import com.dortano.core.model.Category
import com.dortano.core.model.CategoryId
import org.jetbrains.compose.resources.stringResource

@Composable
fun CategorySelectorWithAny(
    categories: List<Category>,
    selectedId: CategoryId?,
    onChange: (CategoryId?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An id with no match in categories also resolves to null, so the dropdown then shows the any
    // entry as selected.
    val selected = selectedId?.let { id -> categories.firstOrNull { it.id == id } }
    val items = listOf<Category?>(null) + categories
    val anyLabel = stringResource(Res.string.category_selector_selector_label)
    
    // Remembered per onChange instance
    val memoizedOnChange = remember(onChange) {
        { category: Category? ->
            onChange(category?.id)
        }
    }
    
    // Each option is labelled with its name, and the null entry with the any-category string; a
    // pick goes through the remembered lambda, which turns it into its id.
    DropdownField<Category?>(
        selected = selected,
        options = items,
        label = anyLabel,
        itemLabel = @Composable { it: Category? ->
            it?.name ?: stringResource(Res.string.category_selector_any_category)
        },
        onSelected = memoizedOnChange,
        modifier = modifier,
    )
}
