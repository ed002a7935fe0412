package com.dortano.compose.session.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

/** Clears the focus of the window it is remembered in (a dialog's own window inside a dialog). */
@Composable
fun rememberClearFocus(): () -> Unit {
    val focusManager = LocalFocusManager.current
    return remember(focusManager) { { focusManager.clearFocus() } }
}

/** Calls [clearFocus] on a tap that no child takes, so a tap beside the fields blurs the focused one. */
fun Modifier.clearFocusOnTap(clearFocus: () -> Unit): Modifier =
    pointerInput(clearFocus) { detectTapGestures { clearFocus() } }
