/*
 * Collects the view model's categories, starting from an empty list, and lists each one with a
 * colour swatch and its name. Tapping a row passes the category's id to categorySelected. An empty
 * list shows a single placeholder row, and the add button below the list calls navigateToCreate.
 */
package com.dortano.compose.screens.categorylist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.category_list_title
import com.dortano.compose.generated.resources.no_categories
import com.dortano.compose.util.categoryContainerColor
import com.dortano.core.model.CategoryId
import org.jetbrains.compose.resources.stringResource

/**
 * The account's categories; a row opens its editor and the action button creates a new one.
 */
@Composable
fun CategoryListScreen(
    viewModel: CategoryListViewModel,
    categorySelected: (CategoryId) -> Unit,
    navigateBack: () -> Unit,
    navigateToCreate: () -> Unit,
) {
    // Because of the empty initial value, the placeholder row shows until the first list arrives.
    val categories by viewModel.categories.collectAsState(emptyList())
    ScreenScaffold(
        title = stringResource(Res.string.category_list_title),
        navigateBack = navigateBack,
    ) {
        LazyColumn(Modifier.weight(1f)) {
            // The placeholder is an extra item. With an empty list, items adds nothing, so the
            // placeholder is the only row.
            if (categories.isEmpty()) {
                item { ListItem(headlineContent = { Text(stringResource(Res.string.no_categories)) }) }
            }
            // Keyed by the id's value as text; two categories with the same id would make
            // LazyColumn throw. A category with no container colour gets a transparent swatch, so
            // the names stay lined up.
            items(items = categories, key = { it.id.value.toString() }) { category ->
                ListItem(
                    headlineContent = { Text(category.name, maxLines = 1) },
                    leadingContent = {
                        Box(Modifier.size(24.dp).background(categoryContainerColor(category) ?: Color.Transparent))
                    },
                    modifier = Modifier.clickable { categorySelected(category.id) },
                )
            }
        }
        // Placed after the list, which takes the remaining height through weight(1f), so the
        // button stays below it.
        ActionButton({ Icon(Icons.Filled.Add, contentDescription = null) }, navigateToCreate)
    }
}
