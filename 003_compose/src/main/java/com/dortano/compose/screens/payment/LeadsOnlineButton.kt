/*
 * Draws a LeadsOnline ticket submit button whose label and enabled flag follow the SubmissionState
 * passed in, and shows an error line under it after a failed submission. The caller owns the state
 * and the click handler, and this composable only reads them. While the state is Submitting the
 * button is disabled even when enabled is true.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.core.model.SubmissionState
import com.dortano.core.model.leads.LeadsOnlineResult

@Composable
fun LeadsOnlineButton(
    state: SubmissionState,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Button(
            onClick = onClick,
            enabled = !(state is SubmissionState.Submitting) && enabled,
        ) {
            // A Failed state whose error is Submitted reads "Submitted". Any other failure reads
            // "Retry".
            val buttonText = when (state) {
                is SubmissionState.Idle -> "Submit ticket to LeadsOnline"
                is SubmissionState.Submitting -> "Submitting ticket"
                is SubmissionState.Failed -> when (state.error) {
                    is LeadsOnlineResult.Submitted -> "Submitted"
                    else -> "Retry"
                }
            }

            Text(buttonText)
        }

        if (state is SubmissionState.Failed) {
            // Duplicate, InvalidCredentials and Error each produce a message, and Error falls back
            // to "Unknown error" when its message is null. Any other result, such as Submitted,
            // yields null, so no error line or spacer is drawn.
            val errorMessage = when (val error = state.error) {
                LeadsOnlineResult.Duplicate -> "Duplicate ticket"
                LeadsOnlineResult.InvalidCredentials -> "Invalid credentials"
                is LeadsOnlineResult.Error -> error.message ?: "Unknown error"
                else -> null
            }
            if (errorMessage != null) {
                Spacer(Modifier.height(16.dp))
                Text(text = "Submission failed: $errorMessage", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
