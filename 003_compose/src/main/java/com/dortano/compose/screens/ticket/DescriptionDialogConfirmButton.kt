package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composable

import com.dortano.compose.components.ConfirmDialog

/**
 * Confirm button for the description dialog, passing onConfirm to ConfirmDialog.
 */
internal class DescriptionDialogConfirmButton(private val onConfirm: () -> Unit) {
    @Composable
    operator fun invoke() {
        ConfirmDialog.button(onConfirm)
    }
}
