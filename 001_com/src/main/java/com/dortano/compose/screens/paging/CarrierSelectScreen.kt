/*
 * Builds the carrier selection screen: a titled scaffold with back navigation, the paged search
 * list from the view model, and a button that opens carrier creation.
 */
package com.dortano.compose.screens.paging

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.paging.compose.collectAsLazyPagingItems
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.carrierSelectTitle
import com.dortano.compose.generated.resources.create_carrier
import com.dortano.core.model.CarrierId
import org.jetbrains.compose.resources.stringResource

@Composable
fun Display(viewModel: PagingViewModel, carrierSelected: (CarrierId) -> Unit, navigateBack: () -> Unit, navigateToCreate: () -> Unit) {
    // Inside the scaffold body, the view model's paged flow is collected into lazy items, and a
    // carrier selection is passed on to the caller unchanged.
    ScreenScaffold(title = stringResource(Res.string.carrierSelectTitle), navigateBack = navigateBack) {
        // The search list takes all the height left above the create button
        Box(modifier = Modifier.weight(1f), content = {
            CarrierSearchContent(items = viewModel.pagedItems.collectAsLazyPagingItems(), carrierSelected)
        })

        // The create button sits below the list and calls navigateToCreate directly, whether or
        // not any carriers have loaded.
        ActionButton({ Text(stringResource(Res.string.create_carrier)) }, navigateToCreate)
    }
}
