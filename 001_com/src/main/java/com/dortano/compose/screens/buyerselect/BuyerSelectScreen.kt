/*
 * Builds the buyer picker screen: a titled scaffold with back navigation, the paged buyer list
 * above, and an add button below it. Selecting a buyer, going back and creating a buyer are each
 * passed straight to the caller's callbacks.
 */
package com.dortano.compose.screens.buyerselect

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.paging.compose.collectAsLazyPagingItems

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.selectBuyerTitle
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.core.model.BuyerId

import org.jetbrains.compose.resources.stringResource

@Composable
internal fun BuyerSelectScreen(
    viewModel: SessionHistoryViewModel,
    buyerSelected: (BuyerId) -> Unit,
    navigateBack: () -> Unit,
    navigateToCreate: () -> Unit,
) {
    ScreenScaffold(
        title = stringResource(Res.string.selectBuyerTitle),
        navigateBack = navigateBack,
    ) {
        // weight(1f) gives the list only the space left after the action button is measured, so
        // the button stays on screen however long the list grows.
        Box(
            modifier = Modifier.weight(1f)
        ) {
            BuyerSearchContent(
                viewModel.pagingData.collectAsLazyPagingItems(),
                buyerSelected,
            )
        }

        ActionButton(
            { Icon(Icons.Default.Add, contentDescription = null) },
            navigateToCreate,
        )
    }
}
