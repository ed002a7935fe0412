/*
 * Shows an optional PackageItem as a snackbar and reports how it ended. Its text and action label
 * are resolved during composition, then a LaunchedEffect keyed on the message suspends in
 * showSnackbar. A changed message restarts the effect and cancels the pending call. Once the
 * snackbar closes, the result goes to SnackbarResultEffect.
 */
package com.dortano.compose.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.dortano.compose.format.snackbarMessageText
import com.dortano.core.navigation.shared.PackageItem
import com.dortano.core.navigation.shared.SnackbarMessageDuration
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun HandleMessageEffect(
    message: PackageItem?,
    snackbarHostState: SnackbarHostState,
    onDismissed: (PackageItem) -> Unit,
) {
    val snackBarMessageDisplay = message?.let { snackbarMessageText(it) }

    // Resolved here because stringResource is composable and cannot be called inside the effect's
    // coroutine.
    val actionLabelText = message?.action?.label?.let { stringResource(it) }

    val scope = rememberCoroutineScope()

    LaunchedEffect(key1 = message) {
        message?.let { localMessage ->
            val actionPerformed = localMessage.action?.onAction

            // Suspends until the snackbar is dismissed or its action is tapped.
            val result = snackbarHostState.showSnackbar(
                message = snackBarMessageDisplay ?: "",
                actionLabel = actionLabelText,
                withDismissAction = localMessage.withDismissAction,
                duration = when (localMessage.duration) {
                    // Each shared duration maps one-to-one onto the Material3 value of the same
                    // name.
                    SnackbarMessageDuration.Short -> SnackbarDuration.Short
                    SnackbarMessageDuration.Long -> SnackbarDuration.Long
                    SnackbarMessageDuration.Indefinite -> SnackbarDuration.Indefinite
                },
            )

            // The result is handled in the composition's scope, not the effect's
            scope.launch {
                SnackbarResultEffect(onDismissed, localMessage, result, actionPerformed)
            }
        }
    }
}
