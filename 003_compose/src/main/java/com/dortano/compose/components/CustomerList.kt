/*
 * Shows a paged list of customer records as a lazy column. Each row shows the record's title and
 * picture, or a loading text while that paged item is still null. Rows are keyed by TicketKeys.key
 * of each record. A tap passes the loaded record to onClick, and a tap on a row that has not
 * loaded does nothing.
 */
package com.dortano.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import com.dortano.core.model.CustomerRecord
import com.dortano.core.model.TicketKeys

@Composable
fun CustomerList(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues,
    pagingItems: LazyPagingItems<CustomerRecord>,
    onClick: (record: CustomerRecord) -> Unit
){
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        items(
            count = pagingItems.itemCount,
            key = pagingItems.itemKey { TicketKeys.key(it) }
        ){
            CustomerItem(
                customer = pagingItems[it],
                onClick = onClick
            )
        }
    }
}
@Composable
private fun CustomerItem(
    customer: CustomerRecord?,
    onClick: (record: CustomerRecord) -> Unit
) {
    ListItem(
        headlineContent = {
            if (customer != null) {
                // A loaded record with a null title shows an empty headline, not the loading text.
                Text(text = customer.title ?: "")
            } else {
                Text(text = "Loading...")
            }
        },
        modifier = Modifier.clickable { customer?.let(onClick) },
        leadingContent = {
            Box(
                modifier = Modifier
                    .size(56.dp)
            ){
                // While the row is loading, the picture model is null, and the picture is centred
                // in the fixed 56 dp box.
                PictureView(
                    model = customer?.picture, modifier = Modifier
                        .align(Alignment.Center)
                        .clip(MaterialTheme.shapes.small),
                    placeholder = PictureDefaults.placeholder
                )
            }

        }
    )
}
