/*
 * Draws one settings row: the label, then either a bordered 24 dp swatch filled with the parsed
 * color or the word "none". The class is itself a composable RowScope lambda, so it can be passed
 * wherever such row content is expected.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

class ColorSettingContent(private val label: String, private val colorValue: String) : @Composable (RowScope.() -> Unit) {
    @Composable
    override fun invoke(p1: RowScope) {
        Row {
            Text("$label: ")
            // A null result from parsing chooses the "none" branch, so background() only ever gets
            // a parsed color.
            val color = colorValue.toColorOrNull()
            if (color != null) {
                Box(modifier = Modifier
                    .border(1.dp, LocalContentColor.current, RectangleShape)
                    .size(24.dp)
                    .background(color)
                )
            } else {
                Text("none")
            }
        }
    }
}
