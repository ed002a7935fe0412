/*
 * Supplies one shared title slot for the account settings screen: a row-scoped composable lambda,
 * built once on the object, that shows the localized account settings label as text.
 */
package com.dortano.compose.screens.accountsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.account_settings_label

import org.jetbrains.compose.resources.stringResource

// Single stateless instances hoisted out of their composables.
internal object AccountSettingsSingletons {
    @Composable private fun renderTitle(scope: RowScope) {
        Text(stringResource(Res.string.account_settings_label))
    }

    val composableLambda: @Composable (RowScope.() -> Unit) = { renderTitle(this) }
}
