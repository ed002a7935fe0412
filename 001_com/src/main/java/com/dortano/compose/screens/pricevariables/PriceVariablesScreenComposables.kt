package com.dortano.compose.screens.pricevariables

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.default_accessoire
import com.dortano.compose.generated.resources.ic_sell
import com.dortano.compose.generated.resources.ic_watch_later
import com.dortano.compose.generated.resources.price_variables
import com.dortano.compose.generated.resources.reusable_price_variables_subtitle
import com.dortano.compose.generated.resources.variable_used
import org.jetbrains.compose.resources.stringResource

// The slot lambdas of the price variables screen.
object PriceVariablesScreenComposables {
    // The screen's title.
    val titleText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.price_variables))
    }

    // The screen's subtitle.
    val subtitleText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.reusable_price_variables_subtitle))
    }

    // An icon with its content description.
    val firstItemIcon: @Composable () -> Unit = {
        IconComponent(Res.drawable.ic_sell, stringResource(
            Res.string.default_accessoire))
    }

    // An icon with its content description.
    val secondItemIcon: @Composable () -> Unit = {
        IconComponent(Res.drawable.ic_watch_later, stringResource(
            Res.string.variable_used))
    }
}
