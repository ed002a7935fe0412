/*
 * Shows the selected price list as a lazy list grouped by category, where each commodity row shows
 * its price tiers worked out from the loaded variables, and opens an edit dialog when a row is
 * tapped. PriceList collects the view model's flows into Compose State objects and passes them to
 * categorySections, which reads them while it builds the list items. A tap stores a PriceEdit in
 * the shared editingState, and that shows PriceEditDialog. Confirming sends the request to
 * viewModel.savePrice, whose completion callback clears the edit only if it is still the same one.
 */
package com.dortano.compose.screens.prices

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import co.touchlab.kermit.Logger

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.price_error
import com.dortano.compose.generated.resources.price_pending
import com.dortano.compose.util.LocalAccount
import com.dortano.compose.util.categoryContainerColor
import com.dortano.compose.util.categoryContentColor
import com.dortano.compose.util.contrastingColor
import com.dortano.core.common.formula.EvaluationResult
import com.dortano.core.common.formula.FormulaErrorKind
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.data.PriceTierEvaluator
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.price.PriceListItem
import com.dortano.core.model.price.PriceListItemSaveRequest
import com.dortano.core.model.price.PriceListId

import io.fluidsonic.currency.Currency

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

@Composable
fun PriceList(
    modifier: Modifier,
    viewModel: PricesViewModel,
    contentPadding: PaddingValues
) {
    val selectedPriceList = viewModel.selectedPriceList.collectAsState()
    // The lists start empty, so no headings or rows appear until the first emission.
    val selectedPrices = viewModel.categoryItems.collectAsState(listOf())
    val categories = viewModel.categories.collectAsState(listOf())
    val priceListItems = viewModel.filteredPriceItems.collectAsState(listOf())
    // This has no initial value, so null here means the variables are not loaded yet, and PriceRow
    // shows that case as pending instead of as an error.
    val variables = viewModel.variables.collectAsState()
    // This is the one piece of edit state shared by the rows and the dialog: null means no dialog,
    // and a PriceEdit means the dialog is open for that commodity.
    val editingState = remember { mutableStateOf<PriceEdit?>(null) }

    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        // The State holders are passed in, not their values, so they are read inside the
        // LazyColumn content lambda.
        categorySections(
            categories = categories,
            commodities = selectedPrices,
            viewModel = viewModel,
            priceListItems = priceListItems,
            variables = variables,
            editingState = editingState
        )
    }

    val editing = editingState.value
    val priceListId = selectedPriceListId(selectedPriceList)
    // The dialog needs both an edit and a selected price list. If the selection becomes null, the
    // dialog hides but editingState keeps its value.
    if (editing != null && priceListId != null) {
        // The saving flow is only collected while the dialog is shown.
        val saving = isEditable(viewModel.saving.collectAsState())
        PriceEditDialog(
            commodity = editing.commodity,
            oldPriceListItem = editing.price,
            priceListId = PriceListId(priceListId),
            variables = variableValues(variables),
            isSaving = saving,
            onDismissRequest = { clearSelection(editingState) },
            onConfirm = { request -> transfer(viewModel, editingState, editing, request) }
        )
    }
}

/**
 * Adds a heading and the commodity rows for each category, in the order the categories are
 * emitted. A commodity whose categoryId matches no category is never shown.
 */
private fun LazyListScope.categorySections(
    categories: State<List<Category>>,
    commodities: State<List<Commodity>>,
    viewModel: PricesViewModel,
    priceListItems: State<List<PriceListItem>>,
    variables: State<Map<String, PriceVariableValue>?>,
    editingState: MutableState<PriceEdit?>
) {
    categories(categories).forEach { category ->
        val items = commodities(commodities)
            .filter { it.categoryId == category.id }
        // A category with zero matching commodities gets no heading either.
        if (items.isNotEmpty()) {
            item {
                PriceHeading(category)
            }

            // Commodity::key gives each row a stable identity, so row state stays with its
            // commodity when the list changes.
            items(
                items = items,
                key = Commodity::key,
            ) { commodity ->
                val priceListItem = priceListItems(priceListItems).firstOrNull { it.commodity.id == commodity.id }
                val currency = LocalAccount.current.currency
                PriceRow(
                    commodityName = commodity.name,
                    canEditPrices = viewModel.canSetPrice,
                    currency = currency,
                    priceListItem = priceListItem,
                    variables = variableValues(variables)
                ) {
                    // The stored price can be null when the commodity has no item in the list.
                    editingState.value = PriceEdit(
                        commodity = commodity,
                        price = priceListItem
                    )
                }
            }
        }
    }
}

@Composable
private fun PriceHeading(category: Category) {
    // Falls back to the theme's surfaceContainer when the category gives no container color.
    val containerColor = categoryContainerColor(category)
        ?: MaterialTheme.colorScheme.surfaceContainer
    // The content color falls back in order: the category's own content color, then a color
    // contrasting with the category's container color, then the theme's onSurfaceVariant.
    val contentColor = categoryContentColor(category)
        ?: categoryContainerColor(category)?.let { contrastingColor(it) } ?: MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        modifier = Modifier
            .background(containerColor)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = category.name,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = contentColor,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun PriceRow(
    commodityName: String,
    canEditPrices: Boolean,
    currency: Currency?,
    priceListItem: PriceListItem?,
    variables: Map<String, PriceVariableValue>?,
    onClick: () -> Unit,
) {
    ListItem(
        modifier = Modifier.fillMaxWidth().clickable(enabled = canEditPrices, onClick = onClick),
        headlineContent = { Text(text = commodityName) },
        trailingContent = {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tiers are sorted ascending by minWeight, with a missing minWeight counted as
                // zero. For example, tiers with no minimum, 10 and 5 come out as no minimum, 5,
                // 10, and sortedBy keeps equal keys in their order.
                priceListItem?.tiers?.sortedBy { it.minWeight ?: Weight.zero() }?.forEach {
                    // The result is cached and only worked out again when the tier's formula or
                    // the variables map changes. Other tier fields are not keys.
                    val result = remember(it.formula, variables) {
                        // Before the variables load, the evaluation runs against an empty map.
                        PriceTierEvaluator.evaluate(
                            it,
                            variables.orEmpty()
                        )
                    }
                    // While variables are not loaded yet, an unknown variable is shown as pending, not as an error
                    val unknownVariable = variables == null &&
                        result is EvaluationResult.Error &&
                        result.kind == FormulaErrorKind.UNKNOWN_VARIABLE
                    // A value is formatted in the account currency, Empty shows as pending, and an
                    // error shows as pending only when it is an unknown variable before the
                    // variables load.
                    val priceText = when (result) {
                        is EvaluationResult.Value -> MoneyFormatter.format(
                            result.value,
                            currency = currency,
                        )
                        EvaluationResult.Empty -> stringResource(Res.string.price_pending)
                        is EvaluationResult.Error -> if (unknownVariable) {
                            stringResource(Res.string.price_pending)
                        } else {
                            stringResource(Res.string.price_error)
                        }
                    }
                    // When a minimum weight exists, the text reads "<weight>+ <unit>:
                    // <price>/<unit>". Otherwise the prefix is empty and only "<price>/<unit>" is
                    // shown.
                    val minWeightText = it.minWeight?.let { minWeight ->
                        "${MoneyFormatter.formatWeight(minWeight)}+ ${priceListItem.commodity.unitOfMeasure.abbreviation}: "
                    }.orEmpty()
                    Text(
                        text = "$minWeightText$priceText/${priceListItem.commodity.unitOfMeasure.abbreviation}",
                        color = if (result is EvaluationResult.Error && !unknownVariable) {
                            MaterialTheme.colorScheme.error
                        } else {
                            Color.Unspecified
                        },
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    )
}

/**
 * Setting the edit state to null closes the dialog.
 */
private fun clearSelection(editingState: MutableState<PriceEdit?>) {
    editingState.value = null
}

private fun transfer(
    viewModel: PricesViewModel,
    editingState: MutableState<PriceEdit?>,
    editing: PriceEdit,
    request: PriceListItemSaveRequest
) {
    Logger.d { "transfer: $request" }
    // The callback runs when savePrice calls it, and it closes the dialog only for the edit that
    // started this save.
    viewModel.savePrice(request) { clearIfSame(editingState, editing) }
}

private fun clearIfSame(editingState: MutableState<PriceEdit?>, editing: PriceEdit) {
    // The reference check leaves open any newer edit that began while this save was still in
    // progress.
    if (editingState.value === editing) {
        clearSelection(editingState)
    }
}

/**
 * Returns null when no price list is selected, and that keeps the dialog hidden.
 */
private fun selectedPriceListId(state: State<PriceListId?>): Uuid? = state.value?.value

/**
 * These helpers read state.value at the call site, so the reading scope is the one that recomposes
 * when the value changes.
 */
private fun commodities(state: State<List<Commodity>>): List<Commodity> = state.value

private fun categories(state: State<List<Category>>): List<Category> = state.value

private fun priceListItems(state: State<List<PriceListItem>>): List<PriceListItem> = state.value

private fun variableValues(state: State<Map<String, PriceVariableValue>?>): Map<String, PriceVariableValue>? =
    state.value

private fun isEditable(state: State<Boolean>): Boolean = state.value
