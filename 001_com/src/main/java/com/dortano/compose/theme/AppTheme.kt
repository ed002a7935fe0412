/*
 * Builds the app's Material theme from a mode and a contrast level. It also publishes two extras
 * through composition locals: whether the theme is dark, and a status palette for states Material
 * has no colour role for. AppTheme resolves dark, picks the matching scheme and palette, and
 * raises contrast by rewriting the scheme's text and outline roles. isDarkTheme and statusPalette
 * read those locals back inside content, and screenPadding and AppSpacing supply shared spacing.
 */
package com.dortano.compose.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortano.compose.locale.Language
import com.dortano.compose.util.LocalWindowInfo
import androidx.window.core.layout.WindowSizeClass

enum class ThemeMode { LIGHT, DARK, AUTO }

enum class ThemeContrast { STANDARD, MEDIUM, HIGH }

/**
 * Carries the language along with the mode and contrast, but AppTheme takes only the latter two.
 */
data class ThemeSettings(
    val mode: ThemeMode,
    val contrast: ThemeContrast,
    val language: Language,
)

/**
 * Colours for states that the Material scheme has no role for: package and ticket states and
 * warnings.
 */
data class StatusPalette(
    val assigned: Color,
    val inTransit: Color,
    val delivered: Color,
    val lost: Color,
    val voidedContainer: Color,
    val warning: Color,
)

private val LightStatusPalette = StatusPalette(
    assigned = Color(0xFF1565C0),
    inTransit = Color(0xFFEF6C00),
    delivered = Color(0xFF2E7D32),
    lost = Color(0xFFC62828),
    voidedContainer = Color(0xFFFFDAD6),
    warning = Color(0xFFB26A00),
)

private val DarkStatusPalette = StatusPalette(
    assigned = Color(0xFF90CAF9),
    inTransit = Color(0xFFFFB74D),
    delivered = Color(0xFF81C784),
    lost = Color(0xFFEF9A9A),
    voidedContainer = Color(0xFF93000A),
    warning = Color(0xFFFFCC80),
)

/**
 * Defaults to the light palette and to false, so composables outside AppTheme read light values
 * instead of failing.
 */
private val LocalStatusPalette = staticCompositionLocalOf { LightStatusPalette }
private val LocalDarkTheme = staticCompositionLocalOf { false }

val MaterialTheme.statusPalette: StatusPalette
    /**
     * ReadOnlyComposable lets these getters read the locals without starting a group of their own.
     */
    @Composable @ReadOnlyComposable get() = LocalStatusPalette.current

@Composable
@ReadOnlyComposable
fun MaterialTheme.isDarkTheme(): Boolean = LocalDarkTheme.current

/**
 * The app's Material theme. AUTO follows the system; a higher contrast darkens (or, in the dark
 * scheme, lightens) text and outlines against their surfaces.
 */
@Composable
fun AppTheme(
    mode: ThemeMode,
    contrast: ThemeContrast,
    content: @Composable () -> Unit
) {
    val dark = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // AUTO reads the system setting through isSystemInDarkTheme.
        ThemeMode.AUTO -> isSystemInDarkTheme()
    }
    // Starts from Material's default light or dark scheme, and only withContrast changes it.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).withContrast(contrast, dark)
    CompositionLocalProvider(
        LocalDarkTheme provides dark,
        LocalStatusPalette provides if (dark) DarkStatusPalette else LightStatusPalette,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

private fun ColorScheme.withContrast(contrast: ThemeContrast, dark: Boolean): ColorScheme {
    // The text colour is pure white on the dark scheme and pure black on the light one.
    val text = if (dark) Color.White else Color.Black
    return when (contrast) {
        ThemeContrast.STANDARD -> this
        // MEDIUM gives secondary text the primary text colour. The onSurfaceVariant passed to
        // outline is read from the receiver before the copy, so outlines take the original
        // secondary text colour, not onSurface.
        ThemeContrast.MEDIUM -> copy(
            onSurfaceVariant = onSurface,
            outline = onSurfaceVariant,
        )
        // HIGH sets every on-background and on-surface text role and the outline to the single
        // text colour. All other roles keep their defaults.
        ThemeContrast.HIGH -> copy(
            onBackground = text,
            onSurface = text,
            onSurfaceVariant = text,
            outline = text,
        )
    }
}

/**
 * Horizontal padding of a screen's content: wider once the window is at least medium wide.
 */
@Composable
fun screenPadding(): Dp =
    if (LocalWindowInfo.current.windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND)) {
        // Gives 24 dp from medium width up and 16 dp below it.
        AppSpacing.screenPadding
    } else {
        AppSpacing.horizontal
    }

/**
 * Shared spacing in dp; screenPadding() switches between screenPadding and horizontal by window
 * width.
 */
object AppSpacing {
    val small: Dp = 8.dp
    val horizontal: Dp = 16.dp
    val screenPadding: Dp = 24.dp
    val verticalPadding: Dp = 8.dp
}
