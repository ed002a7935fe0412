/*
 * Edits a colour held as hex text in a TextFieldState and shows a swatch of the parsed colour
 * beside the field. The text field and the swatch share that state: typing changes the text, and
 * the swatch follows on the next recomposition. When the field is editable, a trailing button
 * opens ColorPickerDialog, and the chosen colour is written back into the same state as hex. The
 * '#' before the text is only a displayed prefix and is not part of the stored text.
 */
package com.dortano.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dortano.compose.util.toHex

/**
 * Defaults to read-only whenever LocalCanEdit is false; read-only also hides the picker button.
 */
@Composable
fun ColorSettingInput(
    label: String,
    state: TextFieldState,
    modifier: Modifier = Modifier,
    readOnly: Boolean = !LocalCanEdit.current,
) {
    // Only the trailing button sets this flag, and both dialog callbacks clear it, so the dialog
    // closes on a pick or a dismiss.
    val showPicker = remember { mutableStateOf(false) }

    // Parse current hex string to Color for the swatch.
    val currentColor = state.text.toString().let { hex ->
        if (hex.isBlank()) null
        else hex.toLongOrNull(16)?.let { Color(it) }
    }

    // Blank text, or text that does not parse as a base-16 Long, leaves currentColor null, so the
    // swatch is drawn transparent.
    OutlinedTextField(
        state = state,
        modifier = modifier,
        readOnly = readOnly,
        label = { Text(label) },
        leadingIcon = {
            Box(
                modifier = Modifier
                    .border(1.0.dp, LocalContentColor.current)
                    .size(24.0.dp)
                    .background(currentColor ?: Color.Transparent)
            )
        },
        trailingIcon = if (!readOnly) {
            {
                IconButton(onClick = { showPicker.value = true }) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
            }
        } else null,
        prefix = { Text("#") },
    )

    // If the text does not parse, the dialog starts from white.
    if (showPicker.value) {
        ColorPickerDialog(
            initialColor = currentColor ?: Color.White,
            onColorSelected = { color ->
                state.setTextAndPlaceCursorAtEnd(toHex(color))
                showPicker.value = false
            },
            onDismiss = { showPicker.value = false },
        )
    }
}
