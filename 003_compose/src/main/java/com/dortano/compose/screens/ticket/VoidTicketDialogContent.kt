/*
 * Shows the void dialog's dismiss action: a TextButton that runs onDismiss on click, labelled by
 * TicketScreenComposables.voidDialogDismissText.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class VoidTicketDialogContent(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = onDismiss, content = TicketScreenComposables.voidDialogDismissText)
    }
}
