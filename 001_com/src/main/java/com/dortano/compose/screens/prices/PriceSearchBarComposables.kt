package com.dortano.compose.screens.prices

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.CommonStrings
import com.dortano.compose.generated.resources.IconResources
import com.dortano.compose.generated.resources.ImageResources
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.components.IconComponent
import org.jetbrains.compose.resources.stringResource

/**
 * The strings are looked up during composition, so they follow the current locale.
 */
object PriceSearchBarComposables {
    val searchTextLambda: @Composable (() -> Unit) = {
        Text(stringResource(CommonStrings.search(Res.string)))
    }

    val searchIconLambda: @Composable (() -> Unit) = {
        IconComponent(ImageResources.searchIcon(Res.drawable), null)
    }

    /**
     * Uses the same IconResources.icon drawable as the price edit dialog's supporting icon.
     */
    val clearIconLambda: @Composable (() -> Unit) = {
        IconComponent(IconResources.icon(Res.drawable), null)
    }
}
