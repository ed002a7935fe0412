package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composable

import com.dortano.compose.components.ConfirmButton

/**
 * Confirm button for the zero-price warning, passing onConfirm to ConfirmButton.
 */
internal class ZeroPriceWarningConfirmButton(private val onConfirm: () -> Unit) {
    @Composable
    operator fun invoke() {
        ConfirmButton(onConfirm)
    }
}
