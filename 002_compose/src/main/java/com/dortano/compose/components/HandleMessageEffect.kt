/*
 * Shows a snackbar each time a new non-null message arrives, then clears that message and runs its
 * action if the user tapped the action label. The text and action label are resolved during
 * composition, and the effect is keyed on the message itself.
 */
package com.dortano.compose.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.dortano.compose.util.SnackbarMessage
import com.dortano.compose.util.getText
import com.dortano.compose.util.toSnackbarDuration
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun HandleMessageEffect(
  message: SnackbarMessage?,
  snackbarHostState: SnackbarHostState,
  clearMessage: (SnackbarMessage) -> Unit,
) {
  val messageText = message?.getText()
  // stringResource is composable, so the label must be resolved here rather than inside
  // LaunchedEffect.
  val action = message?.action?.label?.let { stringResource(it) }

  val coroutineScope = rememberCoroutineScope()
  LaunchedEffect(message) {
    if (message != null) {
      val actionLambda = message.action?.action

      // Suspends until the snackbar is dismissed, times out or its action is tapped.
      val snackBarResult =
          snackbarHostState.showSnackbar(
            message = messageText ?: "",
            actionLabel = action,
            withDismissAction = message.withDismissAction,
            duration = message.duration.toSnackbarDuration(),
          )
      // Runs in the composition's scope, which is not restarted when the message key changes.
      coroutineScope.launch {
        // remove our event from the state
        clearMessage(message)
        // Then run the message's action if the user performed it
        if (snackBarResult == SnackbarResult.ActionPerformed && actionLambda != null) {
          actionLambda.invoke(message)
        }
      }
    }
  }
}
