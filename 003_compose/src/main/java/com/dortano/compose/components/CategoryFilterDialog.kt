/*
 * Shows a category filter dialog whose list starts with a localized "all" entry followed by each
 * category name. It turns the chosen list index back into a Category, or null for no filter.
 */
package com.dortano.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.all_categories
import com.dortano.compose.generated.resources.category_filter_title
import com.dortano.core.model.Category
import org.jetbrains.compose.resources.stringResource

@Composable
fun CategoryFilterDialog(
    categories: List<Category>,
    onDismiss: () -> Unit,
    onSelected: (Category?) -> Unit
) {
    val allItem = stringResource(Res.string.all_categories)
    // Labels are offset by one: for categories [A, B] the labels are [all, A, B], so index 2 maps
    // back to categories[1] = B.
    val labels = listOf(allItem) + categories.map { it.name }
    val title = stringResource(Res.string.category_filter_title)
    // Keyed on onSelected and categories, so the index mapping never reads a stale list.
    val onSelect: (Int) -> Unit = remember(onSelected, categories) { { onCategorySelected(onSelected, categories, it) } }
    filterDialog(title, labels, onDismiss, onSelect)
}

// Index 0 is the leading "all" entry and clears the filter; the others map onto categories.
private fun onCategorySelected(onSelected: (Category?) -> Unit, categories: List<Category>, idx: Int) {
    if (idx == 0) onSelected(null) else onSelected(categories[idx - 1])
}
