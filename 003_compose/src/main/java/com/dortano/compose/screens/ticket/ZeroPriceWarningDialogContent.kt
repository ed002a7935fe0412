/*
 * Shows the zero-price warning dialog's dismiss action: a TextButton that runs onDismiss on click,
 * labelled by TicketScreenComposables.zeroPriceDialogDismissText.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ZeroPriceWarningDialogContent(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = onDismiss, content = TicketScreenComposables.zeroPriceDialogDismissText)
    }
}
