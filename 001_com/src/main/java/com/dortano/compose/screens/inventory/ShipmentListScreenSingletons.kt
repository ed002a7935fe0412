package com.dortano.compose.screens.inventory

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.actions.resources.CommonStrings
import com.dortano.compose.actions.resources.FormStrings
import com.dortano.compose.actions.resources.IconResources
import com.dortano.compose.actions.resources.ImageResources
import com.dortano.compose.actions.resources.Res
import com.dortano.compose.components.IconComponent
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Like the inventory singletons, these lambdas are created once and reused across recompositions.
 */
internal object ShipmentListScreenSingletons {

    val headerTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(CommonStrings.shipmentListHeader(Res.ResourceKeys)))
    }

    val emptyIconLambda: @Composable () -> Unit = {
        IconComponent(ImageResources.emptyIcon(Res.AppIcons), null)
    }

    val listIconLambda: @Composable () -> Unit = {
        IconComponent(IconResources.listIcon(Res.AppIcons), null)
    }

    /**
     * Draws nothing, so a RowScope slot given this value adds no UI.
     */
    val rowScopeLambda: @Composable (androidx.compose.foundation.layout.RowScope) -> Unit = { scope ->
        // Empty content
    }

    val titleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(FormStrings.shipmentListTitle(Res.ResourceKeys)))
    }

    /**
     * The null description keeps this icon out of accessibility announcements.
     */
    val trailingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(IconResources.trailingIcon(Res.AppIcons)),
            contentDescription = null
        )
    }
}
