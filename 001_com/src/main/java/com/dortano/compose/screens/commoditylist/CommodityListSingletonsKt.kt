/*
 * Supplies the commodity list row's four slot lambdas, two icons and two texts, as single shared
 * instances that resolve their drawable or string resources when composed.
 */
package com.dortano.compose.screens.commoditylist

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity_list_icon
import com.dortano.compose.generated.resources.commodity_list_image
import com.dortano.compose.generated.resources.commodity_list_list_title
import com.dortano.compose.generated.resources.commodity_list_subtitle
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object CommodityListSingletonsKt {
    /**
     * A null content description leaves the icon unlabeled for accessibility services, so it reads
     * as decoration.
     */
    val leadingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(resource = Res.drawable.commodity_list_icon),
            contentDescription = null
        )
    }

    /**
     * The title and subtitle below differ only in which string resource they display.
     */
    val titleTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(resource = Res.string.commodity_list_list_title)
        )
    }

    val subtitleTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(resource = Res.string.commodity_list_subtitle)
        )
    }

    /**
     * Same pattern as the leading icon, but drawn from a different drawable resource.
     */
    val trailingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(resource = Res.drawable.commodity_list_image),
            contentDescription = null
        )
    }
}
