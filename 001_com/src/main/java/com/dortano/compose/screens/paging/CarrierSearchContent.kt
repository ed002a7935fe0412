/*
 * Shows a paged list of carriers as fixed-height rows and passes the id of a tapped carrier to the
 * caller. Rows whose page has not loaded yet show a fallback label and ignore taps.
 */
package com.dortano.compose.screens.paging

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.carrierFallback
import com.dortano.core.model.Carrier
import com.dortano.core.model.CarrierId
import org.jetbrains.compose.resources.stringResource

@Composable
fun CarrierSearchContent(items: LazyPagingItems<Carrier>, carrierSelected: (CarrierId) -> Unit) {
    LazyColumn {
        // The row count comes from the paging items and each key comes from Carrier::key, so rows
        // keep their identity as pages load around them.
        items(count = items.itemCount, key = items.itemKey(Carrier::key)) { index ->
            // Null while the page holding this index is not loaded yet
            val carrier = items[index]

            // A tap on a row that has not loaded does nothing, because carrier is null and the let
            // block is skipped.
            Row(modifier = Modifier.fillMaxWidth().height(52.dp).clickable { carrier?.let { carrierSelected(it.id) } },
                    verticalAlignment = Alignment.CenterVertically) {
                Text(modifier = Modifier.padding(start = 16.dp), text = carrier?.name ?: stringResource(Res.string.carrierFallback))
            }
        }
    }
}
