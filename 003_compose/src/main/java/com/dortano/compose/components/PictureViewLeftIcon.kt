/*
 * Holds a caller-supplied modifier and, when the instance is called as a composable, draws a white
 * left-arrow icon sized to 48dp.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Content of PictureView's left control: a 48dp icon described as "left".
internal class PictureViewLeftIcon(private val modifier: Modifier) {
    @Composable
    operator fun invoke() {
        // The size is chained after the caller's modifier, so the modifiers the caller passed are
        // kept.
        val sizedModifier = modifier.size(48.dp)
        val icon = Icons.Default.KeyboardArrowLeft
        Icon(icon, "left", sizedModifier, Color.White)
    }
}
