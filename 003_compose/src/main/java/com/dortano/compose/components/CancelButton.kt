/*
 * Defines a text button labelled Cancel that forwards the click, modifier and enabled flag.
 */
package com.dortano.compose.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The label is fixed, so only the click handling and state vary between uses.
 */
@Composable
fun CancelButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) = TextButton(
    onClick, modifier, enabled
) { Text("Cancel") }
