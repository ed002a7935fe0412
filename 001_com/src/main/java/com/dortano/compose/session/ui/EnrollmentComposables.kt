/*
 * Exposes fixed text labels for sign-in screens as composable lambdas built once with the object,
 * each wrapping a private composable that shows one Text.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EnrollmentComposables {
    /**
     * This lambda has no receiver, unlike the RowScope lambdas, so it fits slots typed as a plain
     * composable function.
     */
    val signInLambda: @Composable () -> Unit = { SignInLabel() }
    val cancelLambda: @Composable RowScope.() -> Unit = { CancelButtonContent() }
    val emailLabelLambda: @Composable () -> Unit = { EmailLabel() }
    val forgotPasswordLambda: @Composable RowScope.() -> Unit = { ForgotPasswordContent() }
    /**
     * This shows the same text as signInLambda but takes a RowScope receiver, so it can fill a
     * button content slot.
     */
    val signInButtonLambda: @Composable RowScope.() -> Unit = { SignInButtonContent() }
    /**
     * skipPinLambda and skipCardLambda label opposite choices: one skips to PIN only and the other
     * skips to card only.
     */
    val skipPinLambda: @Composable RowScope.() -> Unit = { SkipPinContent() }
    val skipCardLambda: @Composable RowScope.() -> Unit = { SkipCardContent() }

    @Composable
    private fun SignInLabel() {
        Text("Sign in")
    }

    @Composable
    private fun RowScope.CancelButtonContent() {
        Text("Cancel")
    }

    @Composable
    private fun EmailLabel() {
        Text("Email")
    }

    @Composable
    private fun RowScope.ForgotPasswordContent() {
        Text("Forgot password?")
    }

    @Composable
    private fun RowScope.SignInButtonContent() {
        Text("Sign in")
    }

    @Composable
    private fun RowScope.SkipPinContent() {
        Text("Skip (use PIN only)")
    }

    @Composable
    private fun RowScope.SkipCardContent() {
        Text("Skip - use card only")
    }
}
