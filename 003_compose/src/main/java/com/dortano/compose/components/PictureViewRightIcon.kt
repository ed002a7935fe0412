/*
 * Keeps the caller's modifier and, when invoked inside a composition, draws a white right-arrow
 * icon sized to 48dp.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Content of PictureView's right control: a 48dp icon described as "right".
internal class PictureViewRightIcon(private val modifier: Modifier) {
    @Composable
    operator fun invoke() {
        // The 48dp size is appended to the caller's modifier chain rather than replacing it.
        val sizedModifier = modifier.size(48.dp)
        val icon = Icons.Default.KeyboardArrowRight
        Icon(icon, "right", sizedModifier, Color.White)
    }
}
