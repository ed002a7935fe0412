/*
 * Shows a search screen with customer, buyer and carrier tabs. One saved tab index picks which
 * paged list fills the body and what the bottom action button says and does. Each tab collects its
 * own paging flow from the view model and passes item clicks to the matching view callback. The
 * only state the screen keeps is the tab index. The caller supplies every create and view action.
 */
package com.dortano.compose.screens.customersearch

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.paging.compose.collectAsLazyPagingItems
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.create_buyer
import com.dortano.compose.generated.resources.create_carrier
import com.dortano.compose.generated.resources.create_customer
import com.dortano.compose.components.ActionButton
import com.dortano.compose.screens.buyerselect.BuyerSearchContent
import com.dortano.compose.screens.customerselect.CustomerSearchContent
import com.dortano.compose.screens.paging.CarrierSearchContent
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CustomerId
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun CustomerSearchScreen(
    viewModel: CustomerSearchViewModel,
    createCustomer: () -> Unit,
    createBuyer: () -> Unit,
    createCarrier: () -> Unit,
    viewCustomer: (CustomerId) -> Unit,
    viewBuyer: (BuyerId) -> Unit,
    viewCarrier: (CarrierId) -> Unit,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType,
) {
    // rememberSaveable keeps the chosen tab through recomposition and saved-state restore. It
    // starts at 0, which is the first entry of SearchTab.entries.
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    // The index is set only from forEachIndexed over the same entries, so this lookup stays in
    // range and matches the tab row's order.
    val searchTab = SearchTab.entries[tabIndex]

    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        Row {
            // The scope is tied to this composition because expanding the rail is a suspend call.
            // Leaving composition cancels an expand that is still running.
            val scope = rememberCoroutineScope()
            // With a drawer layout, this button expands the navigation rail
            if (suiteType == NavigationSuiteType.NavigationDrawer) {
                IconButton(
                    onClick = { scope.launch { railState.expand() } },
                ) {
                }
            }
            // The selected index drives the tab indicator. Tapping a tab only rewrites tabIndex,
            // which recomposes the row and the body below.
            PrimaryTabRow(selectedTabIndex = tabIndex) {
                SearchTab.entries.forEachIndexed { index, tab ->
                    Tab(
                        selected = tabIndex == index,
                        onClick = { tabIndex = index },
                        text = { Text(stringResource(tab.title)) },
                    )
                }
            }
        }
        // weight(1f) gives the result list whatever height the tab row and action button leave, so
        // the button stays under the list.
        Box(
            modifier = Modifier
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the selected branch is composed. Switching tabs drops the old branch's lazy
            // paging items from composition, and its collection stops with it.
            when (searchTab) {
                SearchTab.CUSTOMER -> {
                    val items = viewModel.searchResults.collectAsLazyPagingItems()
                    // Only the customer tab gets a search-text setter. Each keystroke writes
                    // straight into viewModel.searchQuery.
                    CustomerSearchContent(
                        customers = items,
                        setSearchText = { viewModel.searchQuery.value = it },
                        onCustomerClicked = viewCustomer,
                    )
                }
                SearchTab.BUYER -> {
                    val items = viewModel.pagedItems.collectAsLazyPagingItems()
                    BuyerSearchContent(
                        buyers = items,
                        onBuyerClicked = { viewBuyer(it) },
                    )
                }
                SearchTab.CARRIER -> {
                    val items = viewModel.pagedHistory.collectAsLazyPagingItems()
                    CarrierSearchContent(
                        items = items,
                        carrierSelected = { viewCarrier(it) },
                    )
                }
            }
        }
        // The label and the click handler switch on the same tab. For example, after the buyer tab
        // is tapped, the button reads create_buyer and calls createBuyer. The click handler reads
        // tabIndex when it runs, so it follows the tab shown at that moment.
        ActionButton(
            label = {
                Text(
                    stringResource(
                        when (SearchTab.entries[tabIndex]) {
                            SearchTab.CUSTOMER -> Res.string.create_customer
                            SearchTab.BUYER -> Res.string.create_buyer
                            SearchTab.CARRIER -> Res.string.create_carrier
                        }
                    )
                )
            },
            onClick = {
                when (SearchTab.entries[tabIndex]) {
                    SearchTab.CUSTOMER -> createCustomer()
                    SearchTab.BUYER -> createBuyer()
                    SearchTab.CARRIER -> createCarrier()
                }
            },
        )
    }
}
