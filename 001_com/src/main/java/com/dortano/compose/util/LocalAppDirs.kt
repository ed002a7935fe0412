package com.dortano.compose.util

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ca.gosyer.appdirs.AppDirs

/**
 * The program's folders (data, cache, config); provided at the root of the UI.
 */
val LocalAppDirs: ProvidableCompositionLocal<AppDirs> = staticCompositionLocalOf {
    error("AppDirs not set")
}
