package com.dortano.compose.screens.ticket

import androidx.compose.material3.J
import androidx.compose.runtime.Composer

/**
 * Dismiss button for the void dialog, using the label from TicketScreenComposables.
 */
internal class VoidTicketDialogContent(private val onDismiss: () -> Unit) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        J.d(onDismiss, null, false, null, null, null, null, null, null, TicketScreenComposables.getVoidDialogDismissText(), composer, 805306368, 510)
    }
}
