package com.dortano.compose.util

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.adaptive.WindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Window

/**
 * The window's size class and posture, provided once at the root of the UI.
 */
val LocalWindowInfo: ProvidableCompositionLocal<WindowAdaptiveInfo> = compositionLocalOf {
    error("Window info not set")
}

/**
 * The desktop window the UI runs in, as the parent of file dialogs; null when none is provided.
 */
val LocalWindow: ProvidableCompositionLocal<Window?> = staticCompositionLocalOf { null }

/**
 * Scrollbars drawn in the theme's colours instead of the default grey.
 */
@Composable
fun scrollbarStyle(): ScrollbarStyle = LocalScrollbarStyle.current.copy(
    unhoverColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
    hoverColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
)
