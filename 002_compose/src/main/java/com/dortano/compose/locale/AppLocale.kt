package com.dortano.compose.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key

/**
 * Applies [languageTag] as the app locale while rendering [content].
 *
 * When [languageTag] is null the system locale captured on first use is restored.
 * The content is keyed on [languageTag] so it is recreated whenever the tag changes.
 */
@Composable
fun AppLocale(
    languageTag: String?,
    content: @Composable () -> Unit,
) {
    // Runs on every recomposition and sets the process-wide default Locale before content
    // composes.
    CompositionLocalProvider(applyAppLocale(languageTag)) {
        key(languageTag) {
            content()
        }
    }
}
