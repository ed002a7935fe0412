package com.dortano.compose.screens.commoditylist

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.IconResources
import com.dortano.compose.generated.resources.ImageResources
import com.dortano.compose.generated.resources.CommonStrings
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.StringResources
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object CommodityListSingletonsKt {
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val leadingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(resource = IconResources.icon(Res.AppIcons)),
            contentDescription = null
        )
    }

    /**
     * The text is looked up inside composition through stringResource, so the current resource
     * configuration applies.
     */
    val titleTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(resource = StringResources.listTitle(Res.ResourceKeys))
        )
    }

    val subtitleTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(resource = CommonStrings.subtitle(Res.ResourceKeys))
        )
    }

    /**
     * Decorative like the leading icon, so it has no content description.
     */
    val trailingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(resource = ImageResources.image(Res.AppIcons)),
            contentDescription = null
        )
    }
}
