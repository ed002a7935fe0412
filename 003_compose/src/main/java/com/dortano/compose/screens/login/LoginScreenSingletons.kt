/*
 * Holds fixed composable content lambdas for login screen slots as single shared instances.
 * Because each is created once in an object, every composition receives the same lambda rather
 * than a new allocation. The RowScope ones fit button-style content slots, and the parameterless
 * ones fit label or icon slots.
 */
package com.dortano.compose.screens.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.login_alternate_login_option_label
import com.dortano.compose.generated.resources.login_option_label
import org.jetbrains.compose.resources.stringResource

internal object LoginScreenSingletons {

    val continueButtonLambda: @Composable (RowScope) -> Unit = {
        Text(text = "Continue")
    }

    /**
     * stringResource is read during composition, so the label follows the current resource
     * configuration, unlike the fixed English literals in the other lambdas.
     */
    val resourceLabelLambdaA: @Composable (RowScope) -> Unit = { _ ->
        Text(text = stringResource(Res.string.login_option_label))
    }

    val resourceLabelLambdaB: @Composable (RowScope) -> Unit = { _ ->
        Text(text = stringResource(Res.string.login_alternate_login_option_label))
    }

    val emailTextLambda: @Composable () -> Unit = {
        Text(text = "Email")
    }

    /**
     * The contentDescription gives screen readers text for the otherwise purely visual email icon.
     */
    val mailLabelLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Email, contentDescription = "Mail")
    }

    val loginButtonLambda: @Composable (RowScope) -> Unit = {
        Text(text = "Login")
    }

    val resetPasswordButtonLambda: @Composable (RowScope) -> Unit = {
        Text(text = "Reset password")
    }
}
