/*
 * A two-step PIN reset screen: the user types a new PIN of pinLength digits, types it again to
 * confirm, and on a match it is passed to SessionViewModel.setPin while a spinner replaces the
 * keypad. Local Compose state holds the stage, the digits typed so far, the first PIN, an error
 * message and a saving flag. A LaunchedEffect collects the view model's events to clear the saving
 * flag, show errors or a snackbar, or restart the flow when the PIN length changes. Stage changes
 * happen only inside the digit handler, once entry reaches pinLength.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.session.EnrolledUser
import com.dortano.compose.session.SessionViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun PinResetScreen(
    sessionViewModel: SessionViewModel,
    user: EnrolledUser,
    pinLength: Int,
    modifier: Modifier = Modifier
) {
    // stage and firstPin move together: ENTER goes with an empty firstPin, and CONFIRM holds the
    // PIN typed in the first step.
    var stage by remember { mutableStateOf(ResetStage.ENTER) }
    var entry by remember { mutableStateOf("") }
    var firstPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the view model, so collection restarts only if a different view model is passed;
    // collectLatest cancels handling of an earlier event when a newer one arrives.
    LaunchedEffect(sessionViewModel) {
        sessionViewModel.events.collectLatest { event ->
            when (event) {
                SessionEvent.PinLengthChanged -> {
                    // Drop any partial new-PIN state.
                    stage = ResetStage.ENTER
                    firstPin = ""
                    entry = ""
                    error = null
                    // Clearing saving here also brings the keypad back if a save was in progress
                    // when the length changed.
                    saving = false
                }
                // Only the spinner ends; stage stays CONFIRM and entry was already cleared in
                // onDigitEntered.
                SessionEvent.PinStored -> {
                    saving = false
                }
                SessionEvent.BlePermissionRequired,
                SessionEvent.BleUnavailable -> {
                    saving = false
                    // Both Bluetooth events share this branch, and the message is picked by
                    // comparing against the event object.
                    val msg = if (event == SessionEvent.BleUnavailable) {
                        "Enable Bluetooth and grant Bluetooth permission, then try again."
                    } else {
                        "Bluetooth permission is required to store the PIN on the tag."
                    }
                    error = msg
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in a child
                    // coroutine and event collection goes on; the same text also stays under the
                    // keypad through error.
                    launch { snackbarHostState.showSnackbar(msg) }
                }
                is SessionEvent.WriteFailed -> {
                    saving = false
                    // stage and firstPin are kept, so after a failed write the user can type the
                    // confirming PIN again.
                    error = event.message
                }
                else -> Unit
            }
        }
    }

    // Digits past pinLength are ignored. With pinLength 4, the fourth digit makes entry "1234"; in
    // ENTER that becomes firstPin and entry is cleared for the confirm step.
    fun onDigitEntered(digit: Char) {
        if (entry.length >= pinLength) return
        entry += digit
        if (entry.length < pinLength) return

        when (stage) {
            ResetStage.ENTER -> {
                firstPin = entry
                entry = ""
                stage = ResetStage.CONFIRM
                error = null
            }
            ResetStage.CONFIRM -> {
                // On a match, saving hides the keypad, so no further digits arrive until an event
                // clears it; on a mismatch the flow restarts from ENTER with an error.
                if (entry == firstPin) {
                    saving = true
                    sessionViewModel.setPin(entry)
                    entry = ""
                } else {
                    error = "PINs didn't match"
                    stage = ResetStage.ENTER
                    firstPin = ""
                    entry = ""
                }
            }
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.widthIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = when {
                        // saving outranks stage, so the title reads "Saving PIN…" whatever the
                        // stage.
                        saving -> "Saving PIN…"
                        stage == ResetStage.ENTER -> "Set a new PIN"
                        else -> "Confirm new PIN"
                    },
                    style = MaterialTheme.typography.titleLarge
                )

                if (saving) {
                    Spacer(Modifier.height(16.dp))
                    CircularProgressIndicator()
                } else {
                    Text(
                        text = "${user.displayName}, this device now uses $pinLength-digit PINs. Please choose a new PIN.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Spacer(Modifier.height(8.dp))
                    // The dot count follows entry, which drops to zero after each stage change.
                    PinDots(length = pinLength, filled = entry.length)
                    PinPad(
                        onDigit = { onDigitEntered(it) },
                        onBackspace = {
                            if (entry.isNotEmpty()) entry = entry.dropLast(1)
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .widthIn(max = 320.dp)
                    )

                    // A mismatch error stays visible while the new first PIN is typed and is
                    // cleared only when that PIN is complete or the length changes.
                    error?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }
}
