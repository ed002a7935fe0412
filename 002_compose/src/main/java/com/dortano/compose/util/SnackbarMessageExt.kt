package com.dortano.compose.util

import androidx.compose.material3.SnackbarDuration
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/**
 * Resolves id independent data into readable text
 *
 * @return The readable text
 */
@Composable
fun SnackbarMessage.getText() = data.getText()

/**
 * Converts snackbar message duration to dialog snackbar duration
 *
 * @return The duration to use for snackbar logic
 */
fun SnackbarMessageDuration.toSnackbarDuration() = when (this) {
    SnackbarMessageDuration.Short -> SnackbarDuration.Short
    SnackbarMessageDuration.Long -> SnackbarDuration.Long
    SnackbarMessageDuration.Indefinite -> SnackbarDuration.Indefinite
}

/**
 * Maps the message generator data to a resolved string
 *
 * @return The string generated from the data
 */
@Composable
private fun SnackbarMessageData.getText() =
    when (this) {
        is SnackbarMessageData.Text -> text
        is SnackbarMessageData.Resource -> stringResource(resource)
        is SnackbarMessageData.ErrorMessage -> message.getMessage()
    }
