/*
 * Builds SnackbarMessage instances for each content kind with defaults, so callers pass only the
 * content and override the action, duration or dismissal as needed.
 */
package com.dortano.compose.util

import com.dortano.core.model.ErrorMessage
import org.jetbrains.compose.resources.StringResource

/*
 * Snackbar messages for convenience
 */

fun resourceMessage(
    resource: StringResource,
    action: SnackbarAction? = null,
    duration: SnackbarMessageDuration = SnackbarMessageDuration.Short,
    withDismissAction: Boolean = false
) = SnackbarMessage(
    data = SnackbarMessageData.Resource(resource),
    action = action,
    duration = duration,
    withDismissAction = withDismissAction
)

fun textMessage(
    text: String,
    action: SnackbarAction? = null,
    duration: SnackbarMessageDuration = SnackbarMessageDuration.Short,
    withDismissAction: Boolean = false
) = SnackbarMessage(
    data = SnackbarMessageData.Text(text),
    action = action,
    duration = duration,
    withDismissAction = withDismissAction
)

/**
 * Unlike the text and resource builders, errors default to Indefinite with a dismiss action, so
 * the message stays on screen until it is dismissed.
 */
fun errorMessage(
    error: ErrorMessage,
    action: SnackbarAction? = null,
    duration: SnackbarMessageDuration = SnackbarMessageDuration.Indefinite,
    withDismissAction: Boolean = true
) = SnackbarMessage(
    data = SnackbarMessageData.ErrorMessage(error),
    action = action,
    duration = duration,
    withDismissAction = withDismissAction
)
