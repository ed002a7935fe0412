/*
 * Holds two shared composable lambdas: an icon with a content description and a text label, both
 * taken from generated resources. Every caller gets the same two lambda instances.
 */
package com.dortano.compose.screens.commodity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity_button_label
import com.dortano.compose.generated.resources.commodity_screen_icon
import com.dortano.compose.generated.resources.commodity_screen_icon_description
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object CommodityScreenSingletons {
    /**
     * Fits a plain composable slot. The content description makes the icon readable by
     * accessibility services.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.commodity_screen_icon),
            contentDescription = stringResource(Res.string.commodity_screen_icon_description)
        )
        Unit
    }
    /**
     * The RowScope receiver lets this fill a row-scoped slot, such as a button's content.
     */
    val textLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.commodity_button_label)
        )
        Unit
    }
}
