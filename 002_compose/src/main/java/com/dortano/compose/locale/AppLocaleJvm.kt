/*
 * Switches the JVM default locale to an optional language tag and publishes its string form
 * through a static composition local; a null tag restores the default captured on the first call.
 */
package com.dortano.compose.locale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

val LocalAppLocale = staticCompositionLocalOf { currentLocaleTag() }

private var systemLocale: Locale? = null

@Composable
internal fun applyAppLocale(
    languageTag: String?,
): ProvidedValue<*> {
    systemLocale = systemLocale ?: Locale.getDefault()
    val locale = when (languageTag) {
        null -> systemLocale!!
        else -> Locale.forLanguageTag(languageTag)
    }
    Locale.setDefault(locale)
    // Provides Locale.toString, so a tag of en-US yields en_US rather than the tag.
    return LocalAppLocale provides locale.toString()
}

private fun currentLocaleTag(): String = Locale.getDefault().toString()
