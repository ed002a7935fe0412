/*
 * Renders a single-line outlined password field whose text belongs to the caller through value and
 * onValueChange, while whether the text is masked is kept as local remembered state. The trailing
 * button flips that state, which switches both the eye icon and the visual transformation, and the
 * keyboard's Done action calls onAction.
 */
package com.dortano.compose.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    onAction: () -> Unit,
    label: String = "Password",
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Visibility starts masked and lives only in this composition, so it is not kept with the text
    // and goes back to masked if the field leaves composition.
    var passwordVisible by remember { mutableStateOf(false) }

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = {
            Text(label)
        },
        leadingIcon = { Icon(imageVector = Icons.Filled.Lock, contentDescription = label) },
        trailingIcon = {
            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                // An open eye shows while the text is visible and a crossed eye while it is
                // masked.
                Icon(
                    imageVector = if (passwordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                    contentDescription = ""
                )
            }
        },
        singleLine = true,
        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onAction() }),
        modifier = modifier,
        enabled = enabled
    )
}
