package com.dortano.compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.resources.strings.ComposeStringsColumn
import com.dortano.compose.resources.strings.ConnectionStrings
import com.dortano.compose.resources.strings.ResourceIds
import org.jetbrains.compose.resources.stringResource

/**
 * Each lambda is created once and shared, so callers hand Compose the same instance on every
 * recomposition instead of allocating a new one.
 */
object ScannerPairingDialogSingletons {
    val secondaryLabel: @Composable () -> Unit = {
        Text(stringResource(
            ComposeStringsColumn.pairingDialogText(ResourceIds.StringResources)
        ))
    }
    /**
     * The RowScope receiver lets these fit slots that expect row content.
     */
    val connectButton: @Composable RowScope.() -> Unit = {
        Text("Connect")
    }
    val title: @Composable RowScope.() -> Unit = {
        Text(stringResource(
            ConnectionStrings.pairingButtonLabel(ResourceIds.StringResources)
        ))
    }
    val subtitle: @Composable RowScope.() -> Unit = {
        Text(stringResource(
            ConnectionStrings.pairingButtonLabel(ResourceIds.StringResources)
        ))
    }
}
