/*
 * Converts colors to ARGB hex text, parses a Category's hex color strings, and picks a text color
 * that contrasts with a background. A null or invalid hex string parses to null.
 */
package com.dortano.compose.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import com.dortano.core.model.Category

fun toHex(
    color: Color,
): String = buildString {
    append(toHexByte(color.alpha))
    append(toHexByte(color.red))
    append(toHexByte(color.green))
    append(toHexByte(color.blue))
}

private fun toHexByte(v: Float): String {
    // This truncates rather than rounds, so a channel of 0.5 gives 127.5, then 127, written as 7f.
    return (v * 255).toInt()
        .toString(16)
        .padStart(2, '0')
}

fun parseBackgroundColor(colors: Category): Color? {
    return colors.backgroundColor?.toLongOrNull(16)?.let { Color(it) }
}

fun parseTextColor(colors: Category): Color? {
    return colors.textColor?.toLongOrNull(16)?.let { Color(it) }
}

fun contrastingColor(color: Color): Color {
    val darkTextColor = Color(0xFF1C1B1F)
    val lightTextColor = Color(0xFFFFFBFE)
    val luminance = color.luminance()
    val baseAffineLuminance = 0.1791f
    // Above the 0.1791 threshold, luminance 1 gives ratio 1 and pure darkTextColor. Below it,
    // luminance 0 gives ratio 0 and pure white.
    return if (luminance > baseAffineLuminance) {
        val ratio = (luminance - baseAffineLuminance) / (1f - baseAffineLuminance)
        lerp(
            Color.Black,
            darkTextColor,
            ratio,
        )
    } else {
        val ratio = luminance / baseAffineLuminance
        lerp(
            Color.White,
            lightTextColor,
            ratio,
        )
    }
}
