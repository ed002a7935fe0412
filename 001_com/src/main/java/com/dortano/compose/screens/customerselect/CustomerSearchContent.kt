/*
 * Shows a paged customer list together with a search bar inside NavigationRailPane, both sized
 * from one row height. The list's top padding equals that height, so its first row starts below
 * the bar, and the bar is moved by the offset the pane's anchor computes. Typed text passes two
 * test checks before it reaches setSearchText.
 */
package com.dortano.compose.screens.customerselect

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import co.touchlab.kermit.Logger
import com.dortano.compose.components.CustomerList
import com.dortano.compose.components.NavigationRailPane
import com.dortano.compose.screens.customersearch.CustomerSearchBar
import com.dortano.compose.theme.AppSpacing
import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerId

@Composable
fun CustomerSearchContent(
    customers: LazyPagingItems<Customer>,
    setSearchText: (String) -> Unit,
    onCustomerClicked: (CustomerId) -> Unit,
) {
    val rowHeight = 72.dp
    NavigationRailPane(rowHeight) { anchor ->
        CustomerList(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = AppSpacing.horizontal,
                end = AppSpacing.horizontal,
                top = rowHeight,
            ),
            onClick = { onCustomerClicked(it.id) },
            customers = customers,
        )
        CustomerSearchBar(
            setSearchText = {
                if (it == "CrashMe") {
                    // Only the exact text CrashMe gets here; error throws IllegalStateException,
                    // so setSearchText is not called for it.
                    error("Generating test crash from customer search")
                }
                if(it == "ReportError") {
                    // ReportError logs an error with an exception under the test tag, then still
                    // passes the text on.
                    Logger.withTag("test").e(Exception("Test error message")) { "Generated test error" }
                }
                setSearchText(it)
            },
            modifier = Modifier
                .height(rowHeight)
                .offset { anchor.calculateOffset(this) },
        )
    }
}
