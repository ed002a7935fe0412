/*
 * Wraps a backspace icon in a single composable lambda, created once with the object, for use as
 * button row content.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.BACKSPACE_ICON
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.components.IconComponent

internal object PinPadComposables {
    val backspaceLambda: @Composable RowScope.() -> Unit = { BackspaceIconContent() }

    @Composable
    private fun RowScope.BackspaceIconContent() {
        // The contentDescription gives the icon an accessibility label, since the button shows no
        // text.
        IconComponent(
            icon = Res.drawable.BACKSPACE_ICON,
            contentDescription = "Backspace"
        )
    }
}
