/*
 * Supplies four fixed-text button contents as composable lambdas that live as long as the object,
 * each delegating to a private RowScope composable with a single Text.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object IdleComposables {
    /**
     * Each lambda keeps the RowScope receiver, so it can be passed directly where a button's row
     * content is expected.
     */
    val forgotPinLambda: @Composable RowScope.() -> Unit = { ForgotPinContent() }
    val registerCardLambda: @Composable RowScope.() -> Unit = { RegisterCardContent() }
    val signInAddUserLambda: @Composable RowScope.() -> Unit = { SignInAddUserContent() }
    val reconnectLambda: @Composable RowScope.() -> Unit = { ReconnectContent() }

    @Composable
    private fun RowScope.ForgotPinContent() {
        Text("Forgot PIN?")
    }

    @Composable
    private fun RowScope.RegisterCardContent() {
        Text("Register new card")
    }

    @Composable
    private fun RowScope.SignInAddUserContent() {
        Text("Sign in / add user")
    }

    @Composable
    private fun RowScope.ReconnectContent() {
        Text("Reconnect")
    }
}
