/*
 * Renders the prices screen. It has a top bar with a sync action and, when allowed, a
 * price-variables action. Below that is a navigation-rail pane whose body is either a prompt for a
 * missing price list or the price list itself, with a floating header above it that holds a search
 * bar and a price-list picker. All data comes from PricesViewModel: defaultChecked picks the body,
 * syncing disables the prompt's button, and selectedPriceList with priceListItems drive the
 * picker. Choosing the picker's new-list item sets a saveable flag that shows NewPriceListDialog,
 * and both dialog callbacks clear that flag.
 */
package com.dortano.compose.screens.prices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign

import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.NavigationRailPane
import com.dortano.compose.components.AppTopBar
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.create_price_list
import com.dortano.compose.generated.resources.missing_price_list
import com.dortano.compose.generated.resources.new_price_list
import com.dortano.compose.generated.resources.price_list
import com.dortano.compose.generated.resources.prices
import com.dortano.compose.generated.resources.unnamed_price_list
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.util.LocalWindowInfo

import org.jetbrains.compose.resources.stringResource

/**
 * Keeps only the dialog flag as local state and reads everything else from viewModel flows during
 * composition. Navigation to price variables is left to the caller through
 * navigateToPriceVariables.
 */
@Composable
fun PricesScreen(
    viewModel: PricesViewModel,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType,
    navigateToPriceVariables: () -> Unit
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation. The
    // picker's extra menu item sets this flag, and both NewPriceListDialog callbacks clear it.
    val dropdownExpanded = rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppTopBar(
            title = stringResource(Res.string.prices),
            railState = railState,
            suiteType = suiteType,
            actions = {
                if (viewModel.canSetPrice) {
                    // Composed only while viewModel.canSetPrice is true, so otherwise the top bar
                    // shows just the refresh action.
                    IconButton(
                        onClick = navigateToPriceVariables,
                        content = { Icon(Icons.Default.Settings, contentDescription = null) }
                    )
                }
                IconButton(
                    onClick = remember(viewModel) { { viewModel.sync() } },
                    content = { Icon(Icons.Default.Refresh, contentDescription = null) }
                )
            }
        )
        // Read here so the body's top padding uses the same 600 breakpoint that later chooses
        // between the row and column header layouts.
        val windowInfo = LocalWindowInfo.current
        // Reserves room for the floating header: 80.dp when the search bar and picker sit side by
        // side, 160.dp when they are stacked. For example, a window narrower than 600 gets 160.dp.
        val topPadding = if (windowInfo.windowSizeClass.isWidthAtLeastBreakpoint(600)) {
            80.dp
        } else {
            160.dp
        }

        // The anchor lambda draws both the body and the floating header, so the header can be
        // aligned and offset through the pane's anchor.
        NavigationRailPane(
            topPadding,
            anchor = { anchor ->
                val paddingValues = PaddingValues(
                    start = screenPadding(),
                    top = topPadding,
                    end = screenPadding()
                )
                if (viewModel.defaultChecked.collectAsState().value) {
                    // Collected only in this branch because only the prompt's button uses it;
                    // while syncing is true the button is disabled.
                    val syncing = viewModel.syncing.collectAsState()
                    MissingPriceList(
                        onCreate = remember(viewModel) {
                            {
                                // The prompt's button calls refreshPrices; createPriceList is
                                // reached only through the dialog at the bottom of this function.
                                viewModel.refreshPrices()
                            }
                        },
                        enabled = !syncing.value,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                    )
                } else {
                    // Gets the same paddingValues as the prompt, so its content starts below the
                    // space reserved for the header.
                    PriceList(
                        Modifier
                            .fillMaxSize(),
                        viewModel,
                        paddingValues
                    )
                }
                Surface(
                    modifier = with(anchor) {
                        // align is only reachable in the anchor's scope, which is why this part of
                        // the modifier is built inside with(anchor).
                        Modifier.fillMaxWidth().align(Alignment.TopCenter)
                    }
                        .padding(
                            horizontal = screenPadding()
                        )
                        .offset {
                            // The lambda form of offset reads the anchor's offset during placement
                            // rather than during composition.
                            anchor.calculateOffset(this)
                        },
                    content = {
                        val windowInfo = LocalWindowInfo.current

                        val selected = viewModel.selectedPriceList.collectAsState()
                        val priceLists = viewModel.priceListItems.collectAsState(emptyList())


                        val content: @Composable () -> Unit = {
                            val selectedItem = priceLists.value.firstOrNull { it.id == selected.value }
                            if (selectedItem != null) {
                                // Drawn only when some item's id equals the selected value. While
                                // priceListItems still holds its empty initial list, or the
                                // selection matches no item, this slot stays empty.
                                DropdownField(
                                    selected = selectedItem,
                                    options = priceLists.value,
                                    label = stringResource(Res.string.price_list),
                                    onSelected = remember(viewModel) { { viewModel.selectPriceList(it.id.value) } },
                                    itemLabel = {
                                        it.name.ifBlank {
                                            // ifBlank also catches whitespace-only names, so an
                                            // entry named "  " is shown with the unnamed label.
                                            stringResource(Res.string.unnamed_price_list)
                                        }
                                    },
                                    content = {
                                        HorizontalDivider()

                                        DropdownMenuItem(
                                            text = { Text(stringResource(Res.string.new_price_list)) },
                                            onClick = remember(dropdownExpanded) { { dropdownExpanded.value = true } }
                                        )
                                    }
                                )
                            }
                        }

                        // Wide windows place the search bar beside the price list picker, narrow ones above it
                        if (windowInfo.windowSizeClass.isWidthAtLeastBreakpoint(600)) {
                            // Wide layout puts the search bar and picker side by side, with the
                            // 8.dp spacer as the horizontal gap between them.
                            Row(
                                modifier = Modifier.padding(bottom = 8.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Passed as a function reference, so each filter text goes
                                // straight to viewModel.setQuery.
                                PriceSearchBar(setFilterText = viewModel::setQuery)
                                Spacer(
                                    modifier = Modifier.width(8.dp)
                                )
                                content()
                            }
                        } else {
                            // Narrow layout stacks the search bar above the picker, which matches
                            // the larger 160.dp top padding chosen earlier.
                            Column(
                                modifier = Modifier
                                    .padding(bottom = 8.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                PriceSearchBar(setFilterText = viewModel::setQuery)
                                Spacer(
                                    modifier = Modifier.width(8.dp)
                                )
                                content()
                            }
                        }
                    }
                )
            }
        )
    }

    // Composed outside the main Column and only while the flag is true.
    if (dropdownExpanded.value) {
        // Only the names are passed to the dialog as existingNames. Before the flow emits, this is
        // an empty list.
        val priceListItems = viewModel.priceListItems.collectAsState(emptyList()).value.map { it.name }
        NewPriceListDialog(
            existingNames = priceListItems,
            onDismiss = remember(dropdownExpanded) {
                { dropdownExpanded.value = false }
            },
            onCreate = remember(viewModel, dropdownExpanded) {
                { name: String ->
                    viewModel.createPriceList(name)
                    // Cleared after createPriceList returns, so the dialog closes only once the
                    // name has been passed to the view model.
                    dropdownExpanded.value = false
                }
            }
        )
    }
}


/**
 * Centered message with one action button, shown when PricesScreen takes the defaultChecked
 * branch. The caller decides whether the button is enabled.
 */
@Composable
private fun MissingPriceList(
    onCreate: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // The Box takes the caller's fill and padding, so the inner Column is centered within the
    // padded area.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(Res.string.missing_price_list),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            // PricesScreen passes the negation of syncing here, so the button cannot be pressed
            // while a sync is running.
            Button(
                onClick = onCreate,
                enabled = enabled,
                content = { Text(stringResource(Res.string.create_price_list)) }
            )
        }
    }
}
