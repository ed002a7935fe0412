/*
 * Holds one fixed RowScope composable lambda that shows a hardcoded "Continue" label, built once
 * as an object val.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas used by DeviceModePickerScreen.

internal object DeviceModePickerSingletons {
    val continueTextLambda: @Composable RowScope.() -> Unit = { Text("Continue") }
}
