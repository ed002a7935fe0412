/*
 * Wraps a classic color picker in an alert dialog. The in-progress choice is kept locally as an
 * HsvColor. The chosen color is converted back to a Color and reported only when confirm is
 * pressed. Dismissing, whether by the second button or outside, calls onDismiss without reporting.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.godaddy.android.colorpicker.ClassicColorPicker
import com.godaddy.android.colorpicker.HsvColor

@Composable
fun ColorPickerDialog(
    initialColor: Color,
    onColorSelected: (Color) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on initialColor, so passing a different starting color resets the working selection to
    // it.
    var selectedColor by remember(initialColor) { mutableStateOf(HsvColor.from(initialColor)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ConfirmButton({ onColorSelected(selectedColor.toColor()) })
        },
        dismissButton = {
            ConfirmButton(onDismiss)
        },
        title = {
            Text(text = "Pick a color")
        },
        text = {
            ClassicColorPicker(
                modifier = Modifier.sizeIn(
                    maxWidth = 400.dp,
                    maxHeight = 600.dp,
                ),
                color = selectedColor,
                onColorChanged = { selectedColor = it }
            )
        }
    )
}
