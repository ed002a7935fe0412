/*
 * Keeps the dialog's row content as one shared lambda that shows the "ok" string resource as text.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

/**
 * Shared lambda for [WhatsNewDialog] row content.
 */
internal object WhatsNewDialogSingletons {

    /**
     * Its RowScope receiver means it can only be called inside a row.
     */
    val contentLambda: @Composable RowScope.() -> Unit = { content() }

    @Composable
    private fun RowScope.content() {
        Text(stringResource(Res.string.ok))
    }
}
