/*
 * Renders a lead-submission button whose label and enabled state follow a LeadsState<Lead>, with
 * an error line below it on failure. The caller owns the state and the click handler; the label
 * and the error text are each derived from that state separately.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.submitLeadsStateAlreadySubmitted
import com.dortano.compose.generated.resources.submitLeadsStateError
import com.dortano.compose.generated.resources.submitLeadsStateFailure
import com.dortano.compose.generated.resources.submitLeadsStateFailureAuthentication
import com.dortano.compose.generated.resources.submitLeadsStateFailureGeneric
import com.dortano.compose.generated.resources.submitLeadsStateFailureNetwork
import com.dortano.compose.generated.resources.submitLeadsStateIdle
import com.dortano.compose.generated.resources.submitLeadsStateLoading
import com.dortano.core.model.LeadsState
import com.dortano.core.model.leads.Lead

@Composable
fun LeadsOnlineButton(
    leadsSubmitStatus: LeadsState<Lead>,
    onClick: () -> Unit,
    canSubmit: Boolean,
    modifier: Modifier = Modifier,
) = Column(modifier, Arrangement.Top, Alignment.Start) {
    // Disabled while loading or when canSubmit is false, so onClick cannot fire again
    // mid-submission.
    FilledTonalButton(onClick, enabled = leadsSubmitStatus !is LeadsState.Loading && canSubmit) {
        LeadsOnlineButtonLabel(leadsSubmitStatus)
    }

    if (leadsSubmitStatus is LeadsState.Failure) {
        // Only network, authentication and generic errors produce a message; any other error, such
        // as AlreadySubmitted, maps to null and is reported only by the label. A GenericError
        // without its own message falls back to the generic string.
        val leadErrorMessage = when (val failure = leadsSubmitStatus.error()) {
            Lead.NetworkError          -> stringResource(Res.string.submitLeadsStateFailureNetwork)
            Lead.AuthenticationError   -> stringResource(Res.string.submitLeadsStateFailureAuthentication)
            is Lead.GenericError -> failure.message() ?: stringResource(Res.string.submitLeadsStateFailureGeneric)
            else -> null
        }

        // The message fills the submitLeadsStateFailure template and is drawn in the error color
        // after a 16 dp gap.
        leadErrorMessage?.let {
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(Res.string.submitLeadsStateFailure, leadErrorMessage),
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

@Composable
private fun RowScope.LeadsOnlineButtonLabel(leadsSubmitStatus: LeadsState<Lead>) {
    // As an expression with no else branch, this must cover every LeadsState case.
    val text = when (leadsSubmitStatus) {
        is LeadsState.Idle  -> stringResource(Res.string.submitLeadsStateIdle)
        is LeadsState.Loading -> stringResource(Res.string.submitLeadsStateLoading)
        is LeadsState.Failure  -> when (leadsSubmitStatus.error()) {
            is Lead.AlreadySubmitted -> stringResource(Res.string.submitLeadsStateAlreadySubmitted)
            else -> stringResource(Res.string.submitLeadsStateError)
        }
    }
    Text(text)
}
