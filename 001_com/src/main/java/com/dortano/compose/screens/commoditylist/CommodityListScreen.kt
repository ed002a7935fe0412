/*
 * Builds a commodity list screen around a view model. A scaffold hosts a search text field and a
 * lazy list of filtered commodities, with an add button below them. A toolbar search button
 * toggles a dialog that lists the view model's commodities, and picking one writes it into the
 * view model's selected commodity. Typed text goes to the view model through setSearchQuery, and
 * the view model's filtered items flow back into the list. Tapping a row reports that commodity's
 * id to the caller.
 */
package com.dortano.compose.screens.commoditylist

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity_list_title
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.CategoryFilterDialog
import com.dortano.core.model.CommodityId

import kotlinx.coroutines.Dispatchers

import org.jetbrains.compose.resources.stringResource

@Composable
fun CommodityListScreen(
    viewModel: CommodityListViewModel,
    commoditySelected: (CommodityId) -> Unit,
    navigateBack: () -> Unit,
    navigateToCreate: () -> Unit
) {
    // Whether the category filter dialog is shown
    var visible by rememberSaveable { mutableStateOf(false) }

    ScreenScaffold(
        title = stringResource(Res.string.commodity_list_title),
        navigateBack = navigateBack,
        actions = {
            IconButton(onClick = { visible = !visible }) {
                Icon(Icons.Filled.Search, contentDescription = null)
            }
        }
    ) {
        // weight(1f) only works when the scaffold's content lambda has a row or column receiver.
        // It gives the list the space the action button leaves.
        CommodityListContent(
            viewModel = viewModel,
            commoditySelected = commoditySelected,
            modifier = Modifier.weight(1f)
        )
        ActionButton({ Icon(Icons.Filled.Add, contentDescription = null) }, navigateToCreate)
    }

    // Until the flow emits, this is an empty list, so the dialog can open with no entries.
    val commodities by viewModel.commodities.collectAsState(emptyList())

    if (visible)
        CategoryFilterDialog(
            categories = commodities,
            onDismiss = { visible = false },
            onCategoryClicked = {
                viewModel.selectedCommodity.value = it
                visible = false
            }
        )
}

@Composable
private fun CommodityListContent(
    viewModel: CommodityListViewModel,
    commoditySelected: (CommodityId) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Collecting on the immediate main dispatcher applies each new query without waiting for
        // another dispatch, so the field keeps up with typing.
        val query by viewModel.query.collectAsState(Dispatchers.Main.immediate)
        OutlinedTextField(
            value = query,
            onValueChange = viewModel::setSearchQuery,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            label = { Text("Buscar por nombre o ID") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) }
        )

        val commodities by viewModel.filteredItems.collectAsState(emptyList())
        LazyColumn(
            Modifier.fillMaxSize(),
        ) {
            // Rows are keyed by each item's key, so they keep their state when filtering removes
            // or reorders items. LazyColumn fails if two items share a key.
            items(
                count = commodities.size,
                key = { index ->
                    commodities[index].key
                }
            ) { index ->
                val commodity = commodities[index]
                ListItem(
                    headlineContent = {
                        Text(commodity.name, maxLines = 1)
                    },
                    modifier = Modifier.clickable { commoditySelected(commodity.id) },
                    supportingContent = {
                        Text(commodity.buttonName.orEmpty(), maxLines = 1)
                    }
                )
            }
        }

    }
}
