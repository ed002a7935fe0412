package com.dortano.compose.util

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.dortano.core.common.AppConfig
import com.dortano.core.model.Location

/**
 * The program's configuration (backend target and folders); no default, it is provided at the
 * root of the UI.
 */
val LocalAppConfig: ProvidableCompositionLocal<AppConfig> = staticCompositionLocalOf {
    error("AppConfig not set")
}

/**
 * The location the device works at; null until one is selected.
 */
val LocalLocation: ProvidableCompositionLocal<Location?> = staticCompositionLocalOf { null }
