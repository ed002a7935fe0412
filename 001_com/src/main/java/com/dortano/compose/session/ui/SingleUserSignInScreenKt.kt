package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.locale.LocalAppLocale
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.screens.composables.LoginForm

/**
 * Single-User login screen.
 *
 * Shows a sign-in form and hands [onSubmit] and [onSendPasswordReset] to it.
 *
 * @param isSubmitting `true` while a sign-in is being submitted
 *   (disables the form).
 * @param error Error to show in the form, or null if there is none.
 * @param info Optional info line shown above the form, or null.
 * @param onSubmit Submit callback passed to the login form.
 * @param onSendPasswordReset Password reset callback passed to the login form.
 * @param modifier Modifier applied to the root.
 *
 * @see LoginForm
 */
@Composable
fun SingleUserSignInScreen(
    isSubmitting: Boolean,
    error: String?,
    info: String?,
    onSubmit: (String, String) -> Unit,
    onSendPasswordReset: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only this Surface takes the caller's modifier; the Box inside starts from a fresh Modifier
    // so caller sizing isn't applied twice.
    Surface(
        modifier = modifier,
    ) {
        // Safe-drawing insets keep the bottom locale line and the centered form clear of system
        // bars and display cutouts.
        Box(
            modifier = Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopStart
        ) {
            // Put this text at the bottom
            Text(
                LocalAppLocale.current,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.BottomCenter),
            )

            // The 16dp spacing with CenterVertically keeps the info line and form together as one
            // group in the middle.
            SpacedColumn(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null info emits nothing, so no gap is reserved above the form.
                if (info != null) {
                    Text(
                        info,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Disabled while isSubmitting is true, so the form can't be used again until the
                // caller clears the flag.
                LoginForm(
                    onSubmit = onSubmit,
                    onSendPasswordReset = onSendPasswordReset,
                    error = error,
                    enabled = !isSubmitting,
                )
            }
        }
    }
}
