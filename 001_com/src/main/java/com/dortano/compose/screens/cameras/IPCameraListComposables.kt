/*
 * Exposes composable lambdas that each render one localized string resource as Text, two usable
 * inside a row scope and one without a receiver.
 */
package com.dortano.compose.screens.cameras

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.listLabel
import com.dortano.compose.generated.resources.rowLabel
import com.dortano.compose.generated.resources.rowSecondLabel

import org.jetbrains.compose.resources.stringResource

internal object IPCameraListComposables {
    /**
     * Held as object properties, each lambda is created once and the same instance is handed to
     * every caller.
     */
    val rowLabelLambda: @Composable RowScope.() -> Unit = { drawRowLabel(this) }
    val rowSecondLabelLambda: @Composable RowScope.() -> Unit = { drawRowSecondLabel(this) }
    val labelLambda: @Composable () -> Unit = { drawLabel() }

    @Composable
    private fun drawRowLabel(scope: RowScope) {
        // stringResource looks up the label for the current resource environment during
        // composition.
        Text(stringResource(Res.string.rowLabel))
    }

    @Composable
    private fun drawRowSecondLabel(scope: RowScope) {
        Text(stringResource(Res.string.rowSecondLabel))
    }

    @Composable
    private fun drawLabel() {
        Text(stringResource(Res.string.listLabel))
    }
}
