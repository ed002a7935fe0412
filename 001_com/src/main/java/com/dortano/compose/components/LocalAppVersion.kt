package com.dortano.compose.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The running program's version name, provided by Main.
 */
val LocalAppVersion: ProvidableCompositionLocal<String> = staticCompositionLocalOf {
    error("App version not set")
}
