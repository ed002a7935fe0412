/*
 * Shows a sign-in-again form that asks for the password of the given email and hands it to the
 * caller through onSubmit. The password lives only in this composable's remembered text state. The
 * caller owns isSubmitting, error and info and passes them back in on each recomposition. While
 * isSubmitting is true, the field, the forgot-password link and the submit button are disabled,
 * and the button label changes.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.ActionTextField
import com.dortano.compose.components.SpacedColumn

@Composable
fun ReauthenticateScreen(
    email: String,
    isSubmitting: Boolean,
    error: String?,
    info: String?,
    onSubmit: (password: String) -> Unit,
    onForgotPassword: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions, so the typed password survives changes to isSubmitting, error or
    // info.
    val passwordState = rememberTextFieldState()
    val focusManager = LocalFocusManager.current
    // Recomputed on every recomposition; for example, a password of only spaces gives false, and
    // any text while isSubmitting is true also gives false.
    val canSubmit = passwordState.text.isNotBlank() && !isSubmitting

    // The keyboard Done action calls this directly and bypasses the button's enabled flag, so the
    // canSubmit check here is what keeps a blank password from being submitted.
    val submit: () -> Unit = {
        if (canSubmit) {
            // Focus leaves the field before the caller is notified.
            focusManager.clearFocus()
            // Sent as typed, spaces included, as the password was set.
            onSubmit(passwordState.text.toString())
        }
    }

    // The safe-drawing insets arrive as padding and are then marked consumed, so nested content
    // does not apply them a second time.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Sign in again") },
                actions = {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        SpacedColumn(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            contentPadding = PaddingValues(24.dp),
        ) {
            Text(
                text = "Session expired",
                style = MaterialTheme.typography.titleLarge,
            )
            Text("Enter the password for $email to continue on this device.")
            ActionTextField(
                state = passwordState,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                imeAction = ImeAction.Done,
                onKeyboardAction = { submit() },
            )
            // Each message renders only when non-null; both can show at once, error above info.
            error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            info?.let { Text(text = it, color = MaterialTheme.colorScheme.primary) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onForgotPassword, enabled = !isSubmitting) {
                    Text("Forgot password?")
                }
                // Uses the same canSubmit gate as the keyboard path, so both ways of submitting
                // agree.
                Button(onClick = { submit() }, enabled = canSubmit) {
                    Text(if (isSubmitting) "Signing in…" else "Continue")
                }
            }
        }
    }
}
