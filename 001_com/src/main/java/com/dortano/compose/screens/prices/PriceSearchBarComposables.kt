/*
 * Provides the price search bar's search text and its search and clear icons as composable
 * lambdas, with the text resolved through stringResource at composition.
 */
package com.dortano.compose.screens.prices

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.price_clear_icon
import com.dortano.compose.generated.resources.price_search_search
import com.dortano.compose.generated.resources.price_search_search_icon
import com.dortano.compose.components.IconComponent
import org.jetbrains.compose.resources.stringResource

object PriceSearchBarComposables {
    val searchTextLambda: @Composable (() -> Unit) = {
        Text(stringResource(Res.string.price_search_search))
    }

    /**
     * Passes null as the content description, whereas the dialog icons pass a string resource.
     */
    val searchIconLambda: @Composable (() -> Unit) = {
        IconComponent(Res.drawable.price_search_search_icon, null)
    }

    /**
     * Uses the same price_clear_icon drawable as the price edit dialog's supporting icon.
     */
    val clearIconLambda: @Composable (() -> Unit) = {
        IconComponent(Res.drawable.price_clear_icon, null)
    }
}
