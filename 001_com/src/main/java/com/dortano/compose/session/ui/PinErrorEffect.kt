/*
 * Reacts to PIN events for the entry screen; only PinIncorrect does anything, and other events
 * return without effect.
 */
package com.dortano.compose.session.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dortano.compose.session.PinEvent

internal class PinErrorEffect(
    private val snackbarHost: SnackbarHostState,
    private val errorText: MutableState<String>,
    private val pinBlocked: MutableState<Boolean>
) {
    suspend operator fun invoke(event: PinEvent) {
        if (event is PinEvent.PinIncorrect) {
            setPin(errorText, "")
            setPromptState(pinBlocked, false)
            // showSnackbar suspends until the message is dismissed, so the state updates above
            // take effect before it appears.
            snackbarHost.showSnackbar("Incorrect PIN")
        }
    }
}
