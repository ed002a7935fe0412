/*
 * Supplies ready-made composable lambdas for the IP camera edit screen, kept as properties of one
 * object so every use refers to the same instance. Most take no arguments and render one icon or
 * string from the generated resources. The text field lambda alone keeps state: the caller owns
 * its text and receives edits through a callback, while the mask flag lives inside. No member
 * calls another, so they combine in any order.
 */
package com.dortano.compose.screens.ipcameraedit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.body_text
import com.dortano.compose.generated.resources.header_icon
import com.dortano.compose.generated.resources.header_icon_description
import com.dortano.compose.generated.resources.hint_text
import com.dortano.compose.generated.resources.icon_password_hidden
import com.dortano.compose.generated.resources.icon_password_shown
import com.dortano.compose.generated.resources.label_text
import com.dortano.compose.generated.resources.password_hidden_description
import com.dortano.compose.generated.resources.password_shown_description
import com.dortano.compose.generated.resources.placeholder_text
import com.dortano.compose.generated.resources.support_text
import com.dortano.compose.generated.resources.trailing_text
import com.dortano.core.camera.CameraError
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Because each lambda is created once, passing one as a slot parameter gives Compose the same
 * reference on every recomposition.
 */
object ComposableSingletons {
    val icon: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.header_icon),
            contentDescription = stringResource(Res.string.header_icon_description)
        )
    }
    /**
     * Label, hint, text, support, placeholder and trailing share this shape: a Text showing one
     * fixed string resource with default styling.
     */
    val label: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.label_text))
    }
    val hint: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.hint_text))
    }
    val text: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.body_text))
    }
    /**
     * Arguments are the current value, the change callback and an action callback. The field shows
     * only what the caller passes in, so typing appears only if onValueChange feeds the new value
     * back. rememberSaveable keeps the mask flag across configuration changes. With singleLine
     * set, the keyboard action key calls onOk for any IME action.
     */
    val textField: @Composable (TextFieldValue, (TextFieldValue) -> Unit, () -> Unit) -> Unit =
        { value, onValueChange, onOk ->
            // The entered text starts masked; the trailing button toggles the mask.
            var hidden by rememberSaveable { mutableStateOf(true) }

            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    IconButton(onClick = { hidden = !hidden }) {
                        // Icon and description follow the mask flag together: hidden variants
                        // while true, shown variants after a tap.
                        Icon(
                            painter = painterResource(if (hidden) Res.drawable.icon_password_hidden else Res.drawable.icon_password_shown),
                            contentDescription = if (hidden) stringResource(Res.string.password_hidden_description) else stringResource(Res.string.password_shown_description),
                        )
                    }
                },
                visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardActions = KeyboardActions { onOk() },
                singleLine = true,
            )
        }
    val support: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.support_text))
    }
    val placeholder: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.placeholder_text))
    }
    val trailing: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.trailing_text))
    }
    /**
     * Only the error's message is read; it is drawn in the theme's error color with 16 dp padding.
     */
    val error: @Composable (CameraError) -> Unit = { error ->
        Text(
            text = error.message,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
