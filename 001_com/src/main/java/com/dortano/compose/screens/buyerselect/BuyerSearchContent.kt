/*
 * Shows a paged list of buyers as fixed-height tappable rows and passes the id of a tapped buyer
 * to the caller. A row whose item has not loaded yet shows a fallback name and ignores taps,
 * because only a loaded buyer has an id to pass on.
 */
package com.dortano.compose.screens.buyerselect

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
import com.dortano.compose.generated.resources.buyerNameFallback
import com.dortano.compose.components.SpacedColumn
import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerId

import org.jetbrains.compose.resources.stringResource

@Composable
internal fun BuyerSearchContent(
    buyers: LazyPagingItems<Buyer>,
    onBuyerClicked: (BuyerId) -> Unit,
) = LazyColumn {
    // Keys come from each buyer's key, so rows keep their state when pages load or shift. itemKey
    // calls the lambda only for loaded items, and duplicate keys make LazyColumn throw.
    items(
        count = buyers.itemCount,
        key = buyers.itemKey { buyer -> buyerKey(buyer) },
    ) { index ->
        val buyer = buyers[index]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clickable {
                    onBuyerClick(buyer, onBuyerClicked)
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier.padding(start = 16.dp),
                text = buyer?.name ?: stringResource(Res.string.buyerNameFallback),
            )
        }
    }
}

private fun buyerKey(buyer: Buyer) = buyer.key

/**
 * Forwards the tap only for a loaded buyer, so tapping a placeholder row does nothing.
 */
private fun onBuyerClick(
    buyer: Buyer?,
    onBuyerClicked: (BuyerId) -> Unit,
) {
    buyer?.let {
        onBuyerClicked(it.id)
    }
}
