/*
 * Declares a composable that takes a navigation host and a navigation event but emits no UI and
 * uses neither parameter.
 */
package com.dortano.compose.screens.payment

import androidx.compose.runtime.Composable
import com.dortano.core.navigation.model.NavigationEvent
import com.dortano.core.navigation.model.NavigationHost

@Composable
fun FingerprintSection(
    navigationHost: NavigationHost,
    navigationEvent: NavigationEvent,
) {
    // Nothing is rendered here.
}
