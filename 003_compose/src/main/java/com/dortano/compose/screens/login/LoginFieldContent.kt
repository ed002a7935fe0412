/*
 * Connects a Navigator to LoginForm: invoke builds login and reset-password callbacks, remembers
 * them per navigator, and passes them along with the caller's two values. Login submissions go
 * through submitCredentials to navigator.login.
 */
package com.dortano.compose.screens.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortano.core.navigation.login.Navigator

// Wires the navigator's actions into the login form.
internal class LoginFieldContent(private val navigator: Navigator) {

    @Composable
    operator fun invoke(
        onResetPasswordClicked: String,
        onLoginClicked: Boolean
    ) {
        // Keyed on navigator, so recompositions reuse this lambda and it is rebuilt only when the
        // navigator instance changes.
        val onLoginClicked2 = remember(this.navigator) {
            { email: String, password: String ->
                this.submitCredentials(this.navigator, email, password)
                Unit
            }
        }

        val onResetPasswordClicked2 = remember(this.navigator) {
            this.navigator::resetPassword
        }

        // The arguments are positional: the two remembered callbacks come first, then the caller's
        // String and Boolean in that order.
        LoginForm(
            onLoginClicked2,
            onResetPasswordClicked2,
            onResetPasswordClicked,
            onLoginClicked,
        )
    }

    private fun submitCredentials(
        navigator: Navigator,
        email: String,
        password: String
    ) {
        navigator.login(email, password)
    }
}
