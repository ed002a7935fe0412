/*
 * Holds fixed composable lambdas for the this-device section, each delegating to a private
 * renderer that shows one Text. The not-enrolled lambda needs a ColumnScope receiver and the other
 * two need a RowScope receiver, so each only fits a slot of that scope type.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable content lambdas used by the this-device section.
 */
internal object ThisDeviceComposables {

    val notEnrolledLambda: @Composable ColumnScope.() -> Unit = { renderNotEnrolled() }

    val removeFromDeviceLambda: @Composable RowScope.() -> Unit = { renderRemoveFromDevice() }

    val cancelLambda: @Composable RowScope.() -> Unit = { renderCancel() }

    @Composable
    private fun ColumnScope.renderNotEnrolled() {
        // Padded by 16 dp and tinted with onSurfaceVariant from the current MaterialTheme, unlike
        // the plain row labels.
        Text(
            "Not enrolled on this device",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @Composable
    private fun RowScope.renderRemoveFromDevice() {
        Text("Remove from device")
    }

    @Composable
    private fun RowScope.renderCancel() {
        Text("Cancel")
    }
}
