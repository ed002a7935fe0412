/*
 * Holds a snackbar's content as plain text, a string resource or a core error message, each
 * resolved to readable text when shown.
 */
package com.dortano.compose.util

import org.jetbrains.compose.resources.StringResource

/**
 * The content of a snackbar message
 */
sealed interface SnackbarMessageData {
    data class Text(val text: String) : SnackbarMessageData
    data class Resource(val resource: StringResource) : SnackbarMessageData
    data class ErrorMessage(val message: com.dortano.core.model.ErrorMessage) : SnackbarMessageData
}
