/*
 * Keeps two fixed button labels as composable lambdas that are created once with the object, so
 * every caller passes the same instance.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeviceSettingsComposables {
    /**
     * The RowScope receiver matches the content slot type that Material 3 buttons take.
     */
    val changeLambda: @Composable RowScope.() -> Unit = { ChangeButtonContent() }
    val cancelLambda: @Composable RowScope.() -> Unit = { CancelButtonContent() }

    @Composable
    private fun RowScope.ChangeButtonContent() {
        Text("Change")
    }

    @Composable
    private fun RowScope.CancelButtonContent() {
        Text("Cancel")
    }
}
