/*
 * Applies PIN reset outcomes to screen state through helper setters: PinResetFailed passes its
 * message, ResetStage.ENTER, empty inputs and false busy, then shows a snackbar; PinResetSucceeded
 * passes a null error and false busy.
 */
package com.dortano.compose.session.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dortano.compose.session.PinEvent

internal class ResetEffect(
    private val snackbarHost: SnackbarHostState,
    private val errorText: MutableState<String?>,
    private val resetStage: MutableState<ResetStage>,
    private val pinInput: MutableState<String>,
    private val confirmInput: MutableState<String>,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke(event: PinEvent) {
        if (event is PinEvent.PinResetFailed) {
            showError(errorText, event.message)
            goToStage(resetStage, ResetStage.ENTER)
            storeFirstPin(pinInput, "")
            storeEntry(confirmInput, "")
            storeSaving(busy, false)
            snackbarHost.showSnackbar(event.message)
            return
        }
        // On success only the error and busy states change, and the stage and both inputs keep
        // their values.
        if (event == PinEvent.PinResetSucceeded) {
            showError(errorText, null)
            storeSaving(busy, false)
        }
    }
}
