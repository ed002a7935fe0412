/*
 * Shows a paged list of customers as a lazily built column of list rows, each with a name, up to
 * two address lines and a picture, and reports row taps to the caller. CustomerList passes the
 * paging items to buildItems, which sizes the column from the item count, keys each row through
 * customerKey and draws it with CustomerItem. Rows whose page has not loaded yet get a null
 * customer.
 */
package com.dortano.compose.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.unknownCustomer
import com.dortano.core.model.Customer
import org.jetbrains.compose.resources.stringResource

@Composable
fun CustomerList(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues,
    customers: LazyPagingItems<Customer>,
    onClick: (Customer) -> Unit
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        buildItems(customers, onClick = onClick)
    }
}

/**
 * Keys must be unique across the list, because LazyColumn rejects duplicate keys; stable keys keep
 * row state attached to the same customer as pages arrive.
 */
private fun customerKey(customer: Customer) = customer.key

private fun LazyListScope.buildItems(items: LazyPagingItems<Customer>, onClick: (Customer) -> Unit) {
    // The count includes rows not yet loaded, and reading items[index] tells the pager which
    // position is visible, which lets it fetch further pages.
    items(
        count = items.itemCount,
        key = items.itemKey { customerKey(it) }
    ) { index ->
        CustomerItem(items[index], onClick)
    }
}

@Composable
private fun CustomerItem(customer: Customer?, onClick: (Customer) -> Unit) {
    // A tap on a row whose customer is still null does nothing, so onClick only ever receives a
    // loaded customer.
    ListItem(
        modifier = Modifier.clickable { customer?.let(onClick) },
        headlineContent = {
            // A placeholder item (not yet loaded) shows a fallback label; a loaded one without a name shows nothing
            Text(if (customer != null) customer.name ?: "" else stringResource(Res.string.unknownCustomer))
        },
        supportingContent = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A null line is skipped, so a row can show zero, one or two address lines.
                customer?.address?.address1?.let {
                    Text(text = it, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                customer?.address?.address3()?.let {
                    Text(text = it, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        leadingContent = {
            Box(Modifier.size(100.dp, 64.dp), contentAlignment = Alignment.TopStart) {
                PictureView(
                    picture = customer?.picture,
                    modifier = Modifier.align(Alignment.Center).clip(MaterialTheme.shapes.extraSmall),
                    placeholder = CustomerListSingletons.avatarSlot
                )
            }
        }
    )
}
