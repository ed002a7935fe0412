/*
 * Shows a multi-step enrollment flow. The step on screen is picked from the view model's state
 * flow, which is collected into Compose state so each new state recomposes the screen. The screen
 * holds no step of its own and only draws the step that the current state names. Shared values
 * such as loading, error, info and PIN length come from one state object and go to whichever step
 * is showing. User actions pass straight to view model methods, a separate event flow is collected
 * in a coroutine, and the final step calls its own exit after a fixed delay.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.components.ActionTextField
import com.dortano.compose.session.EnrollmentStep
import com.dortano.compose.session.EnrollmentViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlin.time.Duration.Companion.seconds

/**
 * Device enrollment flow: sign in, associate an NFC card, then set and confirm a PIN.
 * Events from the [EnrollmentViewModel] lead to [onCancel]; the completed step calls [onDone].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnrollmentScreen(viewModel: EnrollmentViewModel,
  onDone: () -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier) {
  // collectAsState without an initial value reads the state flow's current value, so the first
  // frame already shows a real step.
  val uiState by viewModel.state.collectAsState()

  // Keyed on viewModel, so the collector keeps running across recompositions and restarts only
  // when a different view model is passed. Both event kinds end in onCancel, so the caller cannot
  // tell a cancel from a close.
  LaunchedEffect(viewModel) {
    viewModel.events.collectLatest { event ->
      when (event) {
        is ViewEvent.Cancel,
        is ViewEvent.Close,
          -> onCancel()
      }
    }
  }

  // The inner padding is applied and then consumed before imePadding, so the keyboard inset is not
  // added again on top of the bar insets.
  Scaffold(
    modifier = modifier,
    topBar = {
      TopAppBar(
        title = { Text("Sign in") },
        actions = {
          TextButton(onClick = viewModel::cancel) { Text("Cancel") }
        },
      )
    },
  ) { values ->
    SpacedColumn(
      modifier = Modifier.fillMaxSize().padding(paddingValues = values).consumeWindowInsets(values).imePadding(),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
        // Binding step allows smart casts, which expose per-step fields such as completed,
        // isConfirming and user.
        when (val step = uiState.step) {
          EnrollmentStep.CredentialsState -> CredentialsStep(
            isSubmitting = uiState.loading,
            error = uiState.error,
            infoMessage = uiState.info,
            onSubmit = viewModel::signIn,
            onForgotPassword = viewModel::sendPasswordReset,
          )
          is EnrollmentStep.NfcStepState -> AssociateNfcStep(
            error = uiState.error,
            allowSkip = step.completed,
            onSkip = viewModel::enterPinEntry,
          )
          is EnrollmentStep.SetPinState -> SetPinStep(
            length = uiState.pinLength,
            required = step.isConfirming,
            error = uiState.error,
            onSubmit = viewModel::submitPin,
            onSkip = viewModel::completeEnrollment,
          )
          is EnrollmentStep.ConfirmPinState -> ConfirmPinStep(
            length = uiState.pinLength,
            error = uiState.error,
            onSubmit = viewModel::confirmPin,
          )
          is EnrollmentStep.CompletedStepState -> CompleteStep(
            displayName = step.user.displayName,
            onAutoDismiss = onDone,
          )
        }
      }
    }
  }
}

@Composable
private fun CredentialsStep(isSubmitting: Boolean,
  error: String?,
  infoMessage: String?,
  onSubmit: (String, String) -> Unit,
  onForgotPassword: (String) -> Unit) {
  // Email is a plain String state and the password uses a TextFieldState. Both are remembered, so
  // they survive recomposition but start empty again if this step leaves composition and comes
  // back.
  var email by remember { mutableStateOf("") }
  val passwordState = rememberTextFieldState()
  val focusManager = LocalFocusManager.current
  // This is recomputed on each recomposition. A blank email, a blank password or a sign-in already
  // in progress disables both the button and the keyboard Done path.
  val canSubmit = email.isNotBlank() && passwordState.text.isNotBlank() && !isSubmitting
  // The else branch gives the lambda a Unit result on both paths, so submit is usable as a () ->
  // Unit action.
  val submit = {
    if (canSubmit) {
      // Clearing focus first dismisses the keyboard before the request starts.
      focusManager.clearFocus()
      onSubmit(email, passwordState.text.toString())
    } else Unit
  }
  Column(
    modifier = Modifier.widthIn(max = 480.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(text = "Sign in", style = MaterialTheme.typography.titleLarge)
    Text("Sign in with your Brightwater email and password. New users will set up a card and PIN next.")
    OutlinedTextField(
      value = email,
      onValueChange = { email = it },
      modifier = Modifier.fillMaxWidth(),
      enabled = !isSubmitting,
      label = { Text("Email") },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
      keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
      singleLine = true,
    )
    ActionTextField(
      state = passwordState,
      modifier = Modifier.fillMaxWidth(),
      enabled = !isSubmitting,
      imeAction = ImeAction.Done,
      onKeyboardAction = { submit() },
    )
    if (error != null) {
      Text(text = error, color = MaterialTheme.colorScheme.error)
    }
    if (infoMessage != null) {
      Text(text = infoMessage, color = MaterialTheme.colorScheme.primary)
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // This passes whatever email is typed, including a blank one, because this button does not
      // check it.
      TextButton(
        onClick = { onForgotPassword(email) },
        enabled = !isSubmitting,
      ) { Text("Forgot password") }
      Button(onClick = { submit() }, enabled = canSubmit) {
        Text("Sign in")
      }
    }
  }
}

@Composable
private fun AssociateNfcStep(error: String?,
  allowSkip: Boolean,
  onSkip: () -> Unit) {
  Column(
    modifier = Modifier.widthIn(max = 480.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(text = "Tap the card for this user", style = MaterialTheme.typography.titleLarge)
    Text("Hold the card near the top-back of the device or by the NFC reader.")
    if (error != null) {
      Text(text = error, color = MaterialTheme.colorScheme.error)
    }
    // Skip appears only when the step's completed flag is true.
    if (allowSkip) {
      TextButton(onClick = onSkip) { Text("Skip card") }
    }
  }
}

@Composable
private fun SetPinStep(length: Int, required: Boolean, error: String?, onSubmit: (String) -> Unit, onSkip: () -> Unit) {
  // The PIN is kept only in this composable and is never held in the view model until it is full.
  var pin by remember { mutableStateOf("") }
  Column(
    modifier = Modifier.widthIn(max = 360.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(text = "Set a PIN", style = MaterialTheme.typography.titleLarge)
    Text("This device uses $length-digit PINs")
    PinDots(length = length, filled = pin.length)
    // Digits past length are ignored. The digit that fills the PIN submits the whole value, and
    // the local PIN is then cleared, so a rejected PIN leaves an empty pad. With length 4,
    // pressing 1, 2 and 3 shows three dots; pressing 4 submits "1234" and the dots drop back to
    // zero.
    PinPad(
      onDigit = { digit ->
        if (pin.length < length) {
          pin += digit
          if (pin.length == length) {
            onSubmit(pin)
            pin = ""
          }
        }
      },
      onBackspace = {
        if (pin.isNotEmpty()) {
          // Backspace on an empty PIN does nothing, so the length never goes below zero.
          pin = pin.dropLast(1)
        }
      },
      modifier = Modifier.fillMaxWidth(),
    )
    if (error != null) {
      Text(text = error, color = MaterialTheme.colorScheme.error)
    }
    if (!required) {
      TextButton(onClick = onSkip) { Text("Skip PIN for now") }
    }
  }
}

@Composable
private fun ConfirmPinStep(length: Int, error: String?, onSubmit: (String) -> Unit) {
  // This state is separate from the one in SetPinStep, so confirmation always starts from an empty
  // entry.
  var pin by remember { mutableStateOf("") }
  Column(
    modifier = Modifier.widthIn(max = 360.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(text = "Confirm PIN", style = MaterialTheme.typography.titleLarge)
    PinDots(length = length, filled = pin.length)
    // Uses the same fill-then-submit rule as SetPinStep: one submit happens per full-length entry,
    // and the pad clears right after.
    PinPad(
      onDigit = { digit ->
        if (pin.length < length) {
          pin += digit
          if (pin.length == length) {
            onSubmit(pin)
            pin = ""
          }
        }
      },
      onBackspace = {
        if (pin.isNotEmpty()) {
          pin = pin.dropLast(1)
        }
      },
      modifier = Modifier.fillMaxWidth(),
    )
    if (error != null) {
      Text(text = error, color = MaterialTheme.colorScheme.error)
    }
  }
}

@Composable
private fun CompleteStep(displayName: String, onAutoDismiss: () -> Unit) {
  // Keyed on displayName, so the two-second countdown restarts if the name changes. If this step
  // leaves composition before the delay ends, the effect is cancelled and onAutoDismiss is not
  // called.
  LaunchedEffect(displayName) {
    delay(2.seconds)
    onAutoDismiss()
  }
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("Success! $displayName is set up on this device", style = MaterialTheme.typography.titleLarge)
  }
}
