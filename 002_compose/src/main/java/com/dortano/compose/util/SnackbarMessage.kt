package com.dortano.compose.util

/**
 * Defines a gui message (for automated removal), that may have an action, or be impossible to
 * remove with a timer.
 *
 * @property data The data to show as string
 * @property action The optional action logic and labeling (as string)
 * @property duration The duration how long to show the message
 * @property withDismissAction If there is a manual way to dismiss the message
 */
class SnackbarMessage(
    val data: SnackbarMessageData,
    val action: SnackbarAction?,
    val duration: SnackbarMessageDuration,
    val withDismissAction: Boolean
)
