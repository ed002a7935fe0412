package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composable

import com.dortano.compose.components.ActionButton

/**
 * The caller's onClick is passed unchanged to ActionButton.
 */
@Composable
fun DoNotBuyDialogContent(onClick: () -> Unit) {
    ActionButton(onClick = onClick)
}
