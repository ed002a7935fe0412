package com.dortano.compose

import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable

/**
 * The window's width and height size classes, worked out from the current window size.
 */
object LocalWindowSizeClass {
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    val current: WindowSizeClass
        @Composable get() = calculateWindowSizeClass()
}
