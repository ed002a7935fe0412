/*
 * Turns the stored theme mode, contrast and language preferences into one ThemeSettings value and
 * composes content inside the matching locale and theme. Missing or unrecognised values fall back
 * to AUTO, STANDARD and SYSTEM.
 */
package com.dortano.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.dortano.compose.locale.Language
import com.dortano.compose.locale.AppLocale
import com.dortano.core.preferences.PreferenceManager
import kotlinx.coroutines.flow.combine

@Composable
fun ThemedApp(
    preferenceManager: PreferenceManager,
    content: @Composable () -> Unit
) {
    // Remembered per preferenceManager, so recomposition reuses one combined flow. Matching
    // ignores case, so a stored "auto" still resolves to AUTO.
    val settingsFlow = remember(preferenceManager) {
        combine(
            preferenceManager.observe("theme_mode"),
            preferenceManager.observe("theme_contrast"),
            preferenceManager.observe("language")
        ) { mode, contrast, language ->
            ThemeSettings(
                mode = ThemeMode.entries.firstOrNull { it.name == mode?.uppercase() }
                    ?: ThemeMode.AUTO,
                contrast = ThemeContrast.entries.firstOrNull { it.name == contrast?.uppercase() }
                    ?: ThemeContrast.STANDARD,
                language = Language.entries.firstOrNull { it.name.equals(language, ignoreCase = true) }
                    ?: Language.SYSTEM
            )
        }
    }

    // Nothing is shown until the stored settings have been loaded
    val settings = settingsFlow.collectAsState(null).value ?: return
    // AppLocale wraps AppTheme, so the theme and the content are composed under the chosen
    // language tag.
    AppLocale(settings.language.tag) {
        AppTheme(settings.mode, settings.contrast, content)
    }
}
