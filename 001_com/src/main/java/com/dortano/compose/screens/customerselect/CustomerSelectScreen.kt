/*
 * Shows a titled screen for picking a customer, with a paged, searchable customer list next to an
 * add button. Search text goes into the shared CustomerSearchViewModel, its paging results fill
 * the list, and a tap hands the chosen CustomerId to the caller.
 */
package com.dortano.compose.screens.customerselect

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.paging.compose.collectAsLazyPagingItems
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.select_customer_title
import com.dortano.compose.screens.customersearch.CustomerSearchViewModel
import com.dortano.core.model.CustomerId
import org.jetbrains.compose.resources.stringResource

/**
 * Navigation is left to the caller: going back, choosing a customer and creating one each go
 * through the passed lambdas.
 */
@Composable
fun CustomerSelectScreen(
    viewModel: CustomerSearchViewModel,
    navigateBack: () -> Unit,
    selectCustomer: (CustomerId) -> Unit,
    navigateToCreate: () -> Unit,
) {
    ScreenScaffold(
        title = stringResource(Res.string.select_customer_title),
        navigateBack = navigateBack,
    ) {
        // weight(1f) gives the list whatever space the action button leaves.
        Box(modifier = Modifier.weight(1f)) {
            // Collected inside the composition, so the list recomposes as new paging data arrives.
            val lazyPagingItems = viewModel.searchResults.collectAsLazyPagingItems()
            // Each change of search text is written straight into searchQuery, and a click passes
            // the customer's id to selectCustomer unchanged.
            CustomerSearchContent(
                customers = lazyPagingItems,
                setSearchText = { viewModel.searchQuery.value = it },
                onCustomerClicked = selectCustomer,
            )
        }
        // Starts customer creation instead of picking an existing customer.
        ActionButton({ Icon(Icons.Default.Add, contentDescription = null) }, onClick = navigateToCreate)
    }
}
