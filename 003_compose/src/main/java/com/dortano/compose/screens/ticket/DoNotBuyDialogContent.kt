package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composable

import com.dortano.compose.components.ConfirmButton

/**
 * The caller's onClick is passed unchanged to ConfirmButton.
 */
@Composable
fun DoNotBuyDialogContent(onClick: () -> Unit) {
    ConfirmButton(onClick = onClick)
}
