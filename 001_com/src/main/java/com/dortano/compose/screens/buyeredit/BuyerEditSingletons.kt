/*
 * Supplies one shared row-scoped composable lambda for the buyer edit button, built once on the
 * object, which lays out an icon, a gap and then the localized label.
 */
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

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.buyer_edit_icon
import com.dortano.compose.generated.resources.buyer_edit_label

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// Single stateless instances hoisted out of their composables.
internal object BuyerEditSingletons {
    /**
     * Sizes the icon and the gap with the Material button defaults so this content matches
     * standard icon buttons; the icon has no content description because the label beside it
     * carries the meaning.
     */
    @Composable private fun renderContent(scope: RowScope) {
        Icon(
            painterResource(Res.drawable.buyer_edit_icon),
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(Res.string.buyer_edit_label))
    }

    val composableLambda: @Composable (RowScope.() -> Unit) = { renderContent(this) }
}
