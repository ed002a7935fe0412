package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composer

import com.dortano.compose.components.ConfirmDialog

/**
 * Confirm button for the zero-price warning, passing onConfirm to ConfirmDialog.
 */
internal class ZeroPriceWarningConfirmButton(private val onConfirm: () -> Unit) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        ConfirmDialog.button(onConfirm, null, false, composer, 0, 6)
    }
}
