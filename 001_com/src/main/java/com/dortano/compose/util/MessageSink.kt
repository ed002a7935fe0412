package com.dortano.compose.util

/**
 * Where view models send the snackbar messages the UI shows, and take back the ones that stay up
 * until their work ends.
 */
interface MessageSink {
    fun show(message: SnackbarMessage)

    fun dismiss(message: SnackbarMessage)
}

fun String.toMessage(
    action: SnackbarAction? = null,
    duration: SnackbarMessageDuration = SnackbarMessageDuration.Short,
) = textMessage(this, action, duration)

fun org.jetbrains.compose.resources.StringResource.toMessage(
    action: SnackbarAction? = null,
    duration: SnackbarMessageDuration = SnackbarMessageDuration.Short,
) = resourceMessage(this, action, duration)
