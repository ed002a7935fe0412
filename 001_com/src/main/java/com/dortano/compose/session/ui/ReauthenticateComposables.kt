/*
 * Holds fixed composable lambdas for the reauthenticate screen, each delegating to a private
 * function that renders one Text label. The cancel and forgot-password lambdas need a RowScope
 * receiver, so they only fit row-scoped slots.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable content lambdas used by the reauthenticate screen.
 */
internal object ReauthenticateComposables {

    val signInAgainLambda: @Composable () -> Unit = { renderSignInAgain() }

    val cancelLambda: @Composable RowScope.() -> Unit = { renderCancel() }

    val forgotPasswordLambda: @Composable RowScope.() -> Unit = { renderForgotPassword() }

    @Composable
    private fun renderSignInAgain() {
        Text("Sign in again")
    }

    @Composable
    private fun RowScope.renderCancel() {
        Text("Cancel")
    }

    @Composable
    private fun RowScope.renderForgotPassword() {
        Text("Forgot password?")
    }
}
