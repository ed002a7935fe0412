package com.dortano.compose.screens.ticket

import androidx.compose.material3.J
import androidx.compose.runtime.Composer

/**
 * Dismiss button for the zero-price warning dialog, using its own dismiss label.
 */
internal class ZeroPriceWarningDialogContent(private val onDismiss: () -> Unit) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        J.d(onDismiss, null, false, null, null, null, null, null, null, TicketScreenComposables.getZeroPriceDialogDismissText(), composer, 805306368, 510)
    }
}
