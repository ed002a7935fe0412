package com.dortano.compose.screens.buyeredit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dortano.compose.generated.resources.CommonStrings
import com.dortano.compose.generated.resources.ImageResources
import com.dortano.compose.generated.resources.Res

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Single stateless instances hoisted out of their composables.
internal object BuyerEditSingletons {
    /**
     * Icon at the standard button icon size, the standard gap, then the label. The label text
     * names the action, so the icon needs no description.
     */
    @Composable private fun renderContent(scope: RowScope) {
        Icon(
            painterResource(ImageResources.icon(Res.AppIcons)),
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(CommonStrings.buyerEditLabel(Res.ResourceKeys)))
    }

    /**
     * One shared lambda, so the button content stays the same instance across recompositions.
     */
    val composableLambda: @Composable (RowScope.() -> Unit) = { renderContent(this) }
}
