package com.dortano.compose.screens.inventory

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.actions.resources.FormStrings
import com.dortano.compose.actions.resources.ErrorStrings
import com.dortano.compose.actions.resources.ErrorStrings2
import com.dortano.compose.actions.resources.IconResources
import com.dortano.compose.actions.resources.ImageResources
import com.dortano.compose.actions.resources.Res
import com.dortano.compose.actions.resources.StringResources2
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Each lambda is built once when the object initializes, so callers pass the same instance on
 * every recomposition instead of a new one.
 */
internal object InventoryScreenSingletons {

    /**
     * Strings are resolved at composition time, so they follow the current locale; this icon gets
     * a spoken description.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(ImageResources.inventoryIcon(Res.AppIcons)),
            contentDescription = stringResource(ErrorStrings.inventoryIconDescription(Res.ResourceKeys))
        )
    }

    val textLambda: @Composable () -> Unit = {
        Text(text = stringResource(FormStrings.inventoryText(Res.ResourceKeys)))
    }

    val itemTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(ErrorStrings2.inventoryItemText(Res.ResourceKeys)))
    }

    val titleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(StringResources2.inventoryTitleText(Res.ResourceKeys)))
    }

    val rowScopeLambda: @Composable (androidx.compose.foundation.layout.RowScope) -> Unit = { scope ->
        // Empty content
    }

    val subtitleLambda: @Composable () -> Unit = {
        Text(text = stringResource(FormStrings.inventorySubtitle(Res.ResourceKeys)))
    }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    val trailingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(IconResources.trailingIcon(Res.AppIcons)),
            contentDescription = null
        )
    }
}
