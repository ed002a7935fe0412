package com.dortano.compose.util

import org.jetbrains.compose.resources.StringResource

/**
 * Defines a snackbar action
 *
 * @property label The label (aka. text) in the button
 * @property action The callback to call with the message as receiver
 */
data class SnackbarAction(
    val label: StringResource,
    val action: SnackbarMessage.() -> Unit,
)
