package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composable

import com.dortano.compose.components.ConfirmDialog

/**
 * Confirm button for the zero-price warning, passing onConfirm to ConfirmDialog.
 */
internal class ZeroPriceWarningConfirmButton(private val onConfirm: () -> Unit) {
    @Composable
    operator fun invoke() {
        ConfirmDialog.button(onConfirm)
    }
}
