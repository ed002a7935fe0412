/*
 * Renders a login screen driven by the Navigator's observed session status, error message, stored
 * credentials and navigation event. Session status picks what the centered column shows: the
 * credential form (disabled while initializing, enabled when not authenticated or after a refresh
 * failure), or an authenticated panel with continue and retry buttons. User actions go back as
 * navigator calls (login, forgotPassword, retry) or as a NavState handed straight to onEvent.
 * LoginForm keeps its own email, password and forgot-mode state and is hosted in movable content
 * so that state follows it between status branches.
 */
package com.dortano.compose.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.LocalSettings
import com.dortano.compose.components.PasswordField
import com.dortano.core.model.auth.Credentials
import com.dortano.core.navigation.login.NavState
import com.dortano.core.navigation.login.Navigator
import io.github.jan.supabase.auth.status.SessionStatus

/**
 * Each navigator flow is collected with collectAsState, so any emission recomposes the parts of
 * the screen that read it.
 */
@Composable
fun LoginScreen(
    navigator: Navigator,
    onEvent: (NavState) -> Unit,
) {
    val sessionStatus = navigator.sessionStatus.collectAsState()

    Surface {
        Box(modifier = Modifier.fillMaxSize()) {
            // Shows the String from the LocalSettings composition local in small type, pinned to
            // the bottom center of the screen apart from the column.
            Text(
                text = LocalSettings.current,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val errorMessage = navigator.errorMessage.collectAsState()
                val credentials = navigator.credentials.collectAsState()

                // Movable so the form keeps its input when the session status switches branches
                val loginForm = remember {
                    // The lambda's second argument reaches LoginForm as its enabled flag. If a
                    // frame composes no branch that calls loginForm, as under Authenticated, the
                    // movable content leaves composition and its remembered form state is
                    // discarded.
                    movableContentOf { message: String?, showError: Boolean ->
                        LoginFieldContent(navigator, message, showError)
                    }
                }

                when (readSessionStatus(sessionStatus)) {
                    is SessionStatus.Initializing -> {
                        // false disables both fields and the Continue button while the session
                        // resolves. Reset Password and the mode toggle take no enabled argument,
                        // so they stay usable.
                        loginForm(readErrorMessage(errorMessage), false)
                    }

                    is SessionStatus.NotAuthenticated -> {
                        loginForm(readErrorMessage(errorMessage), true)
                    }

                    is SessionStatus.Authenticated -> {
                        // The authenticated panel replaces the form, so only an error text and
                        // buttons appear here.
                        val message = readErrorMessage(errorMessage)
                        if (message != null) {
                            Text(text = message, color = MaterialTheme.colorScheme.error)
                        }
                        // This button navigates directly with a NavState built from the stored
                        // credentials and does not go through navigator.login.
                        if (readCredentials(credentials) != null) {
                            Button(
                                onClick = { navigateWithCredentials(onEvent, credentials) },
                                modifier = Modifier.width(240.dp),
                            ) {
                                Text("Continue with stored credentials")
                            }
                        }
                        Button(
                            onClick = { navigator.retry() },
                            modifier = Modifier.width(240.dp),
                        ) {
                            Text("Retry session check")
                        }
                    }

                    is SessionStatus.RefreshFailure -> {
                        // Falls back to a fixed message when the navigator reports no error of its
                        // own, so a refresh failure always shows some text.
                        loginForm(
                            readErrorMessage(errorMessage) ?: "Failed to refresh login session",
                            true,
                        )
                    }
                }

                // This sits outside the when, so the button appears under every status. When
                // authenticated with stored credentials, it appears alongside the Continue button
                // from the branch above.
                if (readCredentials(credentials) != null) {
                    Button(
                        onClick = { loginWithCredentials(navigator, credentials) },
                        modifier = Modifier.width(240.dp),
                    ) {
                        Text("Use stored credentials")
                    }
                }
            }
        }
    }

    val event = navigator.navigationEvent.collectAsState().value
    // The effect restarts whenever the event value changes. onEvent runs before consumeEvent so
    // the host handles the navigation first. A restart with a null key does nothing.
    LaunchedEffect(event) {
        if (event != null) {
            onEvent(event)
            navigator.consumeEvent()
        }
    }
}

/**
 * Reading .value during composition subscribes this scope to the state, which is how status
 * changes re-run the when above.
 */
private fun readSessionStatus(state: State<SessionStatus>): SessionStatus = state.value

@Composable
fun LoginForm(
    submit: (String, String) -> Unit,
    onEmailSubmit: (String) -> Unit,
    message: String?,
    enabled: Boolean,
) {
    // All three states are remembered per LoginForm instance and are never reset here. Switching
    // modes therefore keeps both the typed email and the typed password.
    val isForgot = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    OutlinedTextField(
        value = readEmail(email),
        onValueChange = { setEmail(email, it) },
        enabled = enabled,
        label = { Text("Email") },
        leadingIcon = { Icon(Icons.Default.Email, contentDescription = "Email") },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onNext = { clearFocus(focusManager, this) }),
        singleLine = true,
    )
    // Forgot mode hides the password field and swaps Continue for Reset Password.
    if (!readForgotMode(isForgot)) {
        PasswordField(
            password = readPassword(password),
            onPasswordChange = { setPassword(password, it) },
            onSubmit = { onSubmit(submit, email, password) },
            enabled = enabled,
        )
    }
    if (message != null) {
        Text(text = message, color = MaterialTheme.colorScheme.error)
    }
    if (!readForgotMode(isForgot)) {
        Button(
            onClick = { onSubmitAction(submit, email, password) },
            modifier = Modifier.width(240.dp),
            enabled = enabled,
        ) {
            Text("Continue")
        }
    } else {
        Button(
            onClick = { onEmailAction(onEmailSubmit, email) },
            modifier = Modifier.width(240.dp),
            enabled = readEmail(email).isNotBlank(),
        ) {
            Text(text = "Reset Password")
        }
    }
    Button(
        onClick = { toggleForgotMode(isForgot) },
        modifier = Modifier.width(240.dp),
    ) {
        // The label names the mode the click switches to: "Forgot password" while logging in and
        // "Login" while in forgot mode.
        Text(if (!isForgotMode(isForgot)) "Forgot password" else "Login")
    }
}

private fun isForgotMode(state: MutableState<Boolean>): Boolean = readForgotMode(state)

private fun readForgotMode(state: MutableState<Boolean>): Boolean = state.value

private fun readEmail(state: MutableState<String>): String = state.value

private fun readPassword(state: MutableState<String>): String = state.value

/**
 * Flips the mode. For example, false becomes true, which hides the password field on the next
 * recomposition.
 */
private fun toggleForgotMode(state: MutableState<Boolean>) {
    state.value = !readForgotMode(state)
}

private fun setEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun clearFocus(focusManager: FocusManager, action: KeyboardActionScope) {
    focusManager.moveFocus(FocusDirection.Next)
}

/**
 * Sends the email exactly as typed, with no trimming or format check.
 */
private fun onEmailAction(onEmailSubmit: (String) -> Unit, email: MutableState<String>) {
    onEmailSubmit(readEmail(email))
}

/**
 * Passed to PasswordField as its onSubmit. It sends the same values as the Continue button does
 * through onSubmitAction.
 */
private fun onSubmit(
    submit: (String, String) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    submit(readEmail(email), readPassword(password))
}

private fun onSubmitAction(
    submit: (String, String) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    submit(readEmail(email), readPassword(password))
}

/**
 * Adapts LoginForm to the navigator. The email and password are wrapped in Credentials for login,
 * and the forgot-password email goes to forgotPassword unchanged.
 */
@Composable
private fun LoginFieldContent(navigator: Navigator, errorMessage: String?, showError: Boolean) {
    LoginForm(
        submit = { email, password: String -> navigator.login(Credentials(email, password)) },
        onEmailSubmit = { navigator.forgotPassword(it) },
        message = errorMessage,
        enabled = showError,
    )
}

private fun readErrorMessage(state: State<String?>): String? = state.value

private fun readCredentials(state: State<Credentials?>): Credentials? = state.value

/**
 * The non-null assertion relies on the calling button being shown only while readCredentials
 * returned non-null during composition.
 */
private fun navigateWithCredentials(onEvent: (NavState) -> Unit, credentials: State<Credentials?>) {
    onEvent(NavState(readCredentials(credentials)!!))
}

/**
 * Starts a navigator login with the stored credentials. The same non-null precondition as
 * navigateWithCredentials applies.
 */
private fun loginWithCredentials(navigator: Navigator, credentials: State<Credentials?>) {
    navigator.login(readCredentials(credentials)!!)
}
