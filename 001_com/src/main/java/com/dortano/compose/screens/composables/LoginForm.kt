/*
 * Renders a sign-in form with an email field, a password field, an error line and buttons, and can
 * switch to a password-reset mode that hides the password field. Both fields keep their own
 * remembered text state. Login reads both fields, trims only the username and passes them to
 * submit. Reset mode passes the trimmed username to sendPasswordReset. A local flag picks the
 * mode, and the bottom button flips it.
 */
package com.dortano.compose.screens.composables

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.back_to_login
import com.dortano.compose.generated.resources.forgot_password
import com.dortano.compose.generated.resources.password
import com.dortano.compose.components.ActionTextField

@Composable
fun LoginForm(
	submit: (String, String) -> Unit,
	sendPasswordReset: (String) -> Unit,
	message: String?,
	enabled: Boolean,
) {
	// When true the form is in reset mode: the password field and login button are hidden and the
	// reset button is shown.
	var passwordVisible by remember { mutableStateOf(false) }
	val usernameField = rememberTextFieldState()
	val passwordField = rememberTextFieldState()
	// Recomputed on every recomposition from the live field text, so typing re-enables or disables
	// login; whitespace-only input counts as empty.
	val canSubmit = enabled &&
		usernameField.text.isNotBlank() &&
		passwordField.text.isNotBlank()
	// Shadows the submit parameter. Keyed on canSubmit so both the keyboard Done action and the
	// login button check the current gate, and Done cannot submit while the button is disabled.
	val submit = remember(
		canSubmit,
		submit,
		usernameField,
		passwordField,
	) {
		{
			if (canSubmit) {
				// Only the username is trimmed; spaces around the password are sent as typed.
				submit(
					usernameField.text.toString().trim(),
					passwordField.text.toString(),
				)
			}
		}
	}

	OutlinedTextField(
		state = usernameField,
		modifier = Modifier
			.width(240.dp)
			.semantics {
				contentType = ContentType.Username + ContentType.EmailAddress
			},
		enabled = enabled,
		label = { Text(text = "Email") },
		leadingIcon = { Icon(imageVector = Icons.Default.Email, contentDescription = null) },
		keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
		lineLimits = TextFieldLineLimits.SingleLine,
	)
	// The password state is created unconditionally above, so text typed before entering reset
	// mode is still there after switching back.
	if (!passwordVisible) {
		ActionTextField(
			state = passwordField,
			modifier = Modifier
				.width(240.dp)
				.semantics {
					contentType = ContentType.Password
				},
			enabled = enabled,
			trailingIcon = Res.drawable.password,
			imeAction = ImeAction.Done,
			onKeyboardAction = KeyboardActionHandler { submit() },
		)
	}
	if (message != null) {
		Text(text = message, color = MaterialTheme.colorScheme.error)
	}
	if (!passwordVisible) {
		Button(
			onClick = { submit() },
			modifier = Modifier.width(240.dp),
			enabled = canSubmit,
		) {
			Text(text = "Login")
		}
	} else {
		// Needs only a non-blank username and ignores the enabled flag.
		Button(
			onClick = { sendPasswordReset(usernameField.text.toString().trim()) },
			modifier = Modifier.width(240.dp),
			enabled = usernameField.text.isNotBlank(),
		) {
			Text(text = "Send Password Reset Email")
		}
	}
	// Always enabled, so the mode can be switched even while the form is disabled.
	Button(
		onClick = { passwordVisible = !passwordVisible },
		modifier = Modifier.width(240.dp),
	) {
		Text(
			text = if (!passwordVisible) {
				stringResource(Res.string.forgot_password)
			} else {
				stringResource(Res.string.back_to_login)
			},
		)
	}
}
