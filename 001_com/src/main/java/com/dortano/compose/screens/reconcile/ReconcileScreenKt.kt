/*
 * Builds the reconciliation screen: a titled scaffold whose content is a row of two cards above
 * two paginated tables, all fed by flows collected from the CheckoutViewModel. The left card shows
 * the last Reconciliation, and the right card parses a typed weight, shows its difference from the
 * inventory total and passes it to viewModel.submit. The tables list the Item values from
 * viewModel.tickets and the ShipmentPackage values from viewModel.lineItems. Leaving the screen
 * happens either through the scaffold's back callback or through a NavigateBack event read from
 * viewModel.selectedItems, which is removed once acted on.
 */
package com.dortano.compose.screens.reconcile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.inventory_weight
import com.dortano.compose.generated.resources.loading
import com.dortano.compose.generated.resources.not_available
import com.dortano.compose.generated.resources.previous_reconciliation
import com.dortano.compose.generated.resources.reconcile_title
import com.dortano.compose.generated.resources.reconciled_at
import com.dortano.compose.generated.resources.reconciled_weight
import com.dortano.compose.generated.resources.unreconciled_items
import com.dortano.compose.generated.resources.unreconciled_packages
import com.dortano.compose.generated.resources.weight_difference
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.Item
import com.dortano.core.model.Reconciliation
import com.dortano.core.model.ShipmentPackage
import com.dortano.compose.screens.reconcile.CheckoutViewModel
import com.seanproctor.datatable.DataColumn
import com.seanproctor.datatable.TableColumnWidth
import com.seanproctor.datatable.material3.PaginatedDataTable
import com.seanproctor.datatable.paging.PageSize
import com.seanproctor.datatable.paging.rememberPaginatedDataTableState

import org.jetbrains.compose.resources.stringResource

@Composable
fun ReconcileScreen(viewModel: CheckoutViewModel, navigateBack: () -> Unit) {
    // The flow starts as null until it emits, so on first composition the title falls back to the
    // loading string.
    val summary = viewModel.summary.collectAsState(null)

    // The formatted title is used only when both the summary and its name are non-null; otherwise
    // the loading text stands in.
    val title = summary.value?.name?.let { stringResource(Res.string.reconcile_title, it) }
        ?: stringResource(Res.string.loading)

    ScreenScaffold(title, navigateBack, content = { ReconcileScreenContent(viewModel) })

    val selection = viewModel.selectedItems.collectAsState().value
    // Leave the screen when the first pending event asks for it, then consume that event.
    LaunchedEffect(selection) {
        selection.firstOrNull()?.let {
            if (it == ReconcileScreenEvent.NavigateBack) {
                navigateBack.invoke()
                // Removing the event changes selectedItems, which restarts the effect, so the same
                // event is not handled a second time.
                viewModel.removeSelection(it)
            }
        }
    }
}

@Composable
private fun ColumnScope.ReconcileScreenContent(viewModel: CheckoutViewModel) {
    Column(modifier = Modifier.padding(horizontal = screenPadding())) {
        // Both cards use weight(1f), so they split the row's width equally after the 8dp spacing.
        Row(
            modifier = Modifier.padding(8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This flow starts as null, so the card shows the not-available text until a
            // reconciliation arrives.
            PreviousReconciliationBox(
                reconciliation = viewModel.coupons.collectAsState(initial = null).value,
                modifier = Modifier.weight(1f),
            )

            // The inventory total starts at Weight.ZERO, and the button's enabled flag comes
            // straight from the submitting flow.
            ReconcileBox(
                inventoryAmount = viewModel.total.collectAsState(initial = Weight.ZERO).value,
                onReconcile = { weight ->
                    viewModel.submit(weight, "")
                },
                modifier = Modifier.weight(1f),
                enabled = viewModel.submitting.collectAsState().value
            )
        }
        // Both tables take weight(1f), so they share the column's remaining height equally.
        UnreconciledItemsBox(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RectangleShape),
            items = viewModel.tickets.collectAsState().value
        )
        UnreconciledPackagesBox(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            packages = viewModel.lineItems.collectAsState().value
        )
    }
}

@Composable
private fun PreviousReconciliationBox(reconciliation: Reconciliation?, modifier: Modifier) {
    Card(modifier = modifier) {
        PreviousReconciliationBoxContent(reconciliation)
    }
}

@Composable
private fun ColumnScope.PreviousReconciliationBoxContent(reconciliation: Reconciliation?) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(
            text = stringResource(Res.string.previous_reconciliation),
            style = MaterialTheme.typography.headlineMedium
        )
        // Each line falls back to the not-available text when there is no reconciliation or when
        // that particular field is null.
        Text(
            text = stringResource(
                Res.string.reconciled_at,
                reconciliation?.createdAt?.let { DateFormatter.format(it) }
                    ?: stringResource(Res.string.not_available)
            )
        )
        Text(
            text = stringResource(
                Res.string.reconciled_weight,
                reconciliation?.amount?.let { MoneyFormatter.formatWeight(it) }
                    ?: stringResource(Res.string.not_available)
            )
        )
        Text(
            text = stringResource(
                Res.string.weight_difference,
                reconciliation?.adjustment?.let { MoneyFormatter.formatWeight(it) }
                    ?: stringResource(Res.string.not_available)
            )
        )
    }
}

@Composable
private fun ReconcileBox(
    inventoryAmount: Weight,
    onReconcile: (Weight) -> Unit,
    modifier: Modifier,
    enabled: Boolean
) {
    Card(modifier = modifier) {
        ReconcileBoxContent(inventoryAmount, onReconcile, enabled)
    }
}

@Composable
private fun ReconcileBoxContent(
    inventoryAmount: Weight,
    onReconcile: (Weight) -> Unit,
    enabled: Boolean
) {
    Column(modifier = Modifier.padding(8.dp)) {
        // The raw text is remembered across recompositions rather than a parsed Weight, so input
        // that does not parse can still be shown and edited.
        var weightEntry by remember { mutableStateOf("") }
        // This is re-parsed on every recomposition. A null result marks the entry invalid, which
        // sets the field's error state, blanks the difference and disables the button.
        val weight = MoneyFormatter.parseWeight(weightEntry)
        Text(
            text = stringResource(Res.string.inventory_weight, MoneyFormatter.formatWeight(inventoryAmount))
        )
        OutlinedTextField(
            value = weightEntry,
            onValueChange = { s -> weightEntry = s },
            label = ReconcileScreenSingletons.firstTextLambda,
            isError = weight == null
        )
        // The difference is the entered weight minus the inventory weight. For example, an entry
        // parsing to 12 against an inventory of 10 gives 2, and an entry of 8 gives -2.
        val difference = weight?.let { it - inventoryAmount }
        Text(
            text = stringResource(
                Res.string.weight_difference,
                difference?.let { MoneyFormatter.formatWeight(it) }
                    ?: stringResource(Res.string.not_available)
            )
        )
        // The null check repeats the enabled condition, so a click can only submit a weight that
        // parsed.
        Button(
            onClick = {
                if (weight != null) {
                    onReconcile(weight)
                    // The field is cleared after submitting, so the next reconciliation starts
                    // from an empty entry.
                    weightEntry = ""
                }
            },
            enabled = weight != null && enabled,
            content = ReconcileScreenSingletons.rowTextLambda,
        )
    }
}

@Composable
fun UnreconciledItemsBox(modifier: Modifier, items: List<Item>?) {
    Text(
        text = stringResource(Res.string.unreconciled_items),
        style = MaterialTheme.typography.titleMedium
    )
    // A null list means the items have not loaded yet, so the loading text is shown. An empty list
    // still builds a table, just with no rows.
    if (items != null) {
        val scrollModifier = modifier.verticalScroll(rememberScrollState())
        // The table state is built from the current item count, and FitHeight lets the table
        // choose how many rows fit on a page.
        val tableState = rememberPaginatedDataTableState(items.size, PageSize.FitHeight)
        PaginatedDataTable(
            listOf(
                DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap, header = ReconcileScreenSingletons.secondTextLambda),
                DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap, header = ReconcileScreenSingletons.thirdTextLambda),
                DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap, header = ReconcileScreenSingletons.fourthTextLambda),
                DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap, header = ReconcileScreenSingletons.fifthTextLambda),
                DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap, header = ReconcileScreenSingletons.sixthTextLambda),
            ),
            tableState,
            scrollModifier,
        ) { fromIndex, toIndex ->
            for (item in items.subList(fromIndex, toIndex)) {
                // fromIndex and toIndex are the bounds of the current page, given by the table,
                // and toIndex is exclusive as subList requires. For example, 25 items at 10 per
                // page give 10 to 20 on the second page and 20 to 25 on the third.
                row {
                    cell {
                        // A missing gross weight is shown as zero rather than left blank. The same
                        // applies to the tare weight in the next cell.
                        Text(
                            text = MoneyFormatter.formatWeight(item.grossWeight ?: Weight.ZERO),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    cell {
                        Text(
                            text = MoneyFormatter.formatWeight(item.tareWeight ?: Weight.ZERO),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    cell {
                        Text(
                            text = MoneyFormatter.formatWeight(item.weight),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    cell {
                        // The price cell stays empty when the item has no pricing unit. Otherwise
                        // it shows the price, with zero standing in for a null price, followed by
                        // a slash and the unit's abbreviation.
                        val unit = item.pricingUnit
                        if (unit != null) {
                            Text(
                                text = MoneyFormatter.format(item.price ?: Price.ZERO, item.currency) +
                                    "/" + unit.abbreviation,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                    cell {
                        // The amount is formatted in the item's own currency, so rows with
                        // different currencies each show their own.
                        Text(
                            text = MoneyFormatter.format(item.amount, item.currency),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    } else {
        Text(stringResource(Res.string.loading))
    }
}

@Composable
fun UnreconciledPackagesBox(modifier: Modifier, packages: List<ShipmentPackage>?) {
    Text(
        text = stringResource(Res.string.unreconciled_packages),
        style = MaterialTheme.typography.titleMedium
    )
    // When packages is null, only the heading is drawn, with no table and no loading text.
    if (packages != null) {
        val tableState = rememberPaginatedDataTableState(packages.size, PageSize.FitHeight)
        // The first column keeps the default alignment and the other three are aligned CenterEnd.
        // No widths are given here, unlike in the items table.
        val columns = listOf(
            DataColumn(header = ReconcileScreenSingletons.seventhTextLambda),
            DataColumn(Alignment.CenterEnd, header = ReconcileScreenSingletons.eighthTextLambda),
            DataColumn(Alignment.CenterEnd, header = ReconcileScreenSingletons.ninthTextLambda),
            DataColumn(Alignment.CenterEnd, header = ReconcileScreenSingletons.tenthTextLambda),
        )
        // The scroll is added on top of the caller's modifier, so the table scrolls vertically
        // within the height given by weight(1f).
        val scrollModifier = modifier.verticalScroll(rememberScrollState())
        PaginatedDataTable(
            columns,
            tableState,
            scrollModifier,
        ) { fromIndex, toIndex ->
            for (pkg in packages.subList(fromIndex, toIndex)) {
                row {
                    // Null gross, tare and net weights are each shown as zero.
                    cell { Text(text = pkg.name) }
                    cell { Text(text = MoneyFormatter.formatWeight(pkg.gross ?: Weight.ZERO)) }
                    cell { Text(text = MoneyFormatter.formatWeight(pkg.tare ?: Weight.ZERO)) }
                    cell { Text(text = MoneyFormatter.formatWeight(pkg.net ?: Weight.ZERO)) }
                }
            }
        }
    }
}
