package com.dortano.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Shows the current value with its label above a four-column key grid and a side column of
 * calculate, cancel and confirm buttons. Every key except undo reports its label string through
 * onKey.
 */
@Composable
fun EditorKeyboard(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    allowNegative: Boolean,
    state: CalculationState,
    onUndo: () -> Unit,
    showCalculation: Boolean,
    onKey: (String) -> Unit,
    onResultClick: () -> Unit,
    onCalculate: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    BoxWithConstraints(modifier) {
        // Shrink the keyboard proportionally when the available width is below the reference width.
        val scale = if (maxWidth < KeyboardReferenceWidth) maxWidth / KeyboardReferenceWidth else 1f
        // Only key sizes and the side column scale; KeySpacing stays fixed, so gaps keep their
        // size on narrow screens.
        val keyWidth = KeyWidth * scale
        val keyHeight = KeyHeight * scale
        val sideWidth = SideColumnWidth * scale
        // Four keys plus the three gaps between them.
        val gridWidth = keyWidth * 4 + KeySpacing * 3
        // Grid, one gap and the side column, so the key row below fits without overflow.
        Column(
            Modifier.width(gridWidth + KeySpacing + sideWidth),
            verticalArrangement = Arrangement.spacedBy(KeySpacing)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
                    .clip(MaterialTheme.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
                // An empty value shows a placeholder character so the display row never collapses
                // to blank text.
                Text(
                    value.ifEmpty { "\u2014" },
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace)
                )
            }
            // Four key rows plus three gaps, so the side column's fillMaxHeight matches the grid
            // height.
            Row(
                Modifier.fillMaxWidth().height(keyHeight * 4 + KeySpacing * 3),
                horizontalArrangement = Arrangement.spacedBy(KeySpacing)
            ) {
                // The last row has only three entries, so its fourth slot stays empty.
                Column(Modifier.width(gridWidth), verticalArrangement = Arrangement.spacedBy(KeySpacing)) {
                    // "\b" is the backspace key, "undo" reverts the last change.
                    val rows = listOf(
                        listOf("7", "8", "9", "\b"),
                        listOf("4", "5", "6", "C"),
                        listOf("1", "2", "3", "undo"),
                        listOf("0", ".", "-")
                    )
                    rows.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(KeySpacing)) {
                            row.forEach { key ->
                                if (key == "undo") {
                                    // Undo uses an icon with an empty label and calls onUndo
                                    // instead of onKey.
                                    KeyboardKey(
                                        label = "",
                                        modifier = Modifier.width(keyWidth).height(keyHeight),
                                        isFunctionKey = true,
                                        onClick = onUndo,
                                        icon = { Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = null) }
                                    )
                                } else if (!allowNegative && key == "-") {
                                    // A same-width spacer keeps "0" and "." in their columns when
                                    // negatives are not allowed.
                                    Spacer(Modifier.width(keyWidth))
                                } else {
                                    // Keyed on onKey and key, so each key keeps the same click
                                    // lambda across recompositions until the callback changes.
                                    KeyboardKey(
                                        label = key,
                                        modifier = Modifier.width(keyWidth).height(keyHeight),
                                        isAccent = key == "C",
                                        isFunctionKey = key == "\b",
                                        onClick = remember(onKey, key) { { onKey(key) } },
                                        icon = if (key == "\b") {
                                            { Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = null) }
                                        } else null
                                    )
                                }
                            }
                        }
                    }
                }
                Column(
                    Modifier.width(sideWidth).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(KeySpacing)
                ) {
                    if (showCalculation) {
                        // The result button appears only for a Result state with a non-null
                        // result. Any other state falls back to the calculate button.
                        val result = (state as? CalculationState.Result)?.result
                        if (result != null) {
                            FilledTonalButton(
                                onClick = onResultClick,
                                modifier = Modifier.fillMaxWidth().weight(1.5f),
                                shape = MaterialTheme.shapes.small,
                                contentPadding = PaddingValues(4.dp)
                            ) {
                                Text(result.toString(), maxLines = 1)
                            }
                        } else {
                            Button(
                                onClick = onCalculate,
                                modifier = Modifier.fillMaxWidth().weight(1.5f),
                                enabled = state == CalculationState.Ready,
                                shape = MaterialTheme.shapes.small,
                                contentPadding = PaddingValues(4.dp)
                            ) {
                                Icon(Icons.Filled.Calculate, contentDescription = null)
                            }
                        }
                    } else {
                        // Uses the same weight as the calculate button, so cancel and confirm keep
                        // their size and position when calculation is hidden.
                        Spacer(Modifier.weight(1.5f))
                    }
                    // Weights are 1.5, 1 and 1.5, a total of 4. Cancel gets a quarter of the
                    // column height left after gaps, and each other button gets three eighths.
                    FilledTonalButton(
                        onClick = onCancel,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        shape = MaterialTheme.shapes.small,
                        contentPadding = PaddingValues(4.dp)
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.fillMaxWidth().weight(1.5f),
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                        contentPadding = PaddingValues(4.dp)
                    ) {
                        Icon(Icons.Filled.Check, contentDescription = null)
                    }
                }
            }
        }
    }
}
