/*
 * Holds the text slots for a scanner pairing dialog as composable lambdas stored once in an
 * object, so every caller receives the same lambda instance rather than building a new one
 * wherever the dialog is composed.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.scanner_pairing_pairing_button_label
import com.dortano.compose.generated.resources.scanner_pairing_pairing_dialog_text
import org.jetbrains.compose.resources.stringResource

object ScannerPairingDialogSingletons {
    /**
     * Takes no receiver, unlike the other three slots, so it fits a plain composable parameter
     * rather than a RowScope one.
     */
    val secondaryLabel: @Composable () -> Unit = {
        Text(stringResource(
            Res.string.scanner_pairing_pairing_dialog_text
        ))
    }
    /**
     * Shows a fixed literal, while the other slots resolve localized strings through
     * stringResource when composed.
     */
    val connectButton: @Composable RowScope.() -> Unit = {
        Text("Connect")
    }
    val title: @Composable RowScope.() -> Unit = {
        Text(stringResource(
            Res.string.scanner_pairing_pairing_button_label
        ))
    }
    val subtitle: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.cancel))
    }
}
