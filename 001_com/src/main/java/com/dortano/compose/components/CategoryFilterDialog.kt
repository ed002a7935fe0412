/*
 * Shows a filter dialog that lists an all-categories entry before each category's name, then maps
 * the chosen index back to a category or to null.
 */
package com.dortano.compose.components

import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.all_categories
import com.dortano.compose.generated.resources.category_filter_title
import org.jetbrains.compose.resources.stringResource

@Composable
fun CategoryFilterDialog(
    categories: List<com.dortano.core.model.Category>,
    onDismiss: () -> Unit,
    onCategoryClicked: (com.dortano.core.model.Category?) -> Unit
) {
    // The first entry stands for "all categories" and maps to a null selection.
    val categoryNames = listOf(stringResource(Res.string.all_categories)) + categories.map { it.name }
    // Selections are shifted by one to skip the leading entry, so index 2 reports categories[1],
    // the second category.
    FilterDialog(
        title = stringResource(Res.string.category_filter_title),
        items = categoryNames,
        onDismiss = onDismiss,
        onSelect = { index ->
            if (index == 0) onCategoryClicked(null)
            else onCategoryClicked(categories[index - 1])
        }
    )
}
