/*
 * Reports user activity from pointer events, key events and edits to given text field states. The
 * modifier takes a plain lambda, while the composables read the session callback from the
 * composition local.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.dortano.compose.session.LocalActivityCallback

fun Modifier.detectKeyActivity(onActivity: () -> Unit): Modifier =
    this
        .pointerInput(Unit) {
            awaitPointerEventScope {
                // Reports every pointer event seen in the initial pass without consuming it
                while (true) {
                    awaitPointerEvent(PointerEventPass.Initial)
                    onActivity()
                }
            }
        }
        .onPreviewKeyEvent {
            onActivity()
            // Returning false leaves the key event unhandled so it still reaches focused children.
            false
        }

@Composable
fun rememberSessionActivityReporter(): () -> Unit {
    val activity = LocalActivityCallback.current
    // Keyed on the callback so a newly provided one gets a new lambda; a null callback makes calls
    // do nothing.
    return remember(activity) { { activity?.onActivity() } }
}

@Composable
fun ReportTypingActivity(vararg states: TextFieldState) {
    val reporter = rememberSessionActivityReporter()
    states.forEach { state ->
        LaunchedEffect(state) {
            // snapshotFlow emits the current text when collection starts, so each state also
            // reports once when its effect launches.
            snapshotFlow { state.text }
                .collect { reporter() }
        }
    }
}
