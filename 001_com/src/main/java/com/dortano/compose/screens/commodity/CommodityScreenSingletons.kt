package com.dortano.compose.screens.commodity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.actions.CommonStrings
import com.dortano.compose.generated.actions.ErrorStrings
import com.dortano.compose.generated.actions.IconResources
import com.dortano.compose.generated.actions.Res
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Held once as properties, so every recomposition receives the same lambda instances instead of
 * new ones.
 */
internal object CommodityScreenSingletons {
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(IconResources.screenIcon(Res.AppIcons)),
            contentDescription = stringResource(ErrorStrings.screenIconDescription(Res.ResourceKeys))
        )
        Unit
    }
    /**
     * The RowScope receiver fits row-shaped slots such as a button's content.
     */
    val textLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(CommonStrings.buttonLabel(Res.ResourceKeys))
        )
        Unit
    }
}
