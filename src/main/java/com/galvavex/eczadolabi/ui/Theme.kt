/*
 * Chooses a light or dark palette from the system dark-mode setting and builds a Material color
 * scheme from five of its colors. It also makes the status and navigation bars transparent, with
 * edge-to-edge drawing, and sets their icon contrast to match. The full palette is exposed through
 * LocalPalette, so composables can read colors the Material scheme does not hold.
 */
package com.galvavex.eczadolabi.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Arguments are positional, so their order must match the Palette constructor; the trailing flag
 * is false here and true in DarkPalette.
 */
private val LightPalette = Palette(
    Color(0xFFECE7DE),
    Color(0xFFFFFFFF),
    Color(0xFFF6F3ED),
    Color(0xFFE4D4B8),
    Color(0xFFCBB086),
    Color(0xFF211E18),
    Color(0xFF796F60),
    Color(0xFFE4DED3),
    Color(0xFF0E8F7E),
    Color(0xFF0A5F54),
    Color(0xFF2FA36B),
    Color(0xFFD99400),
    Color(0xFFE04A33),
    false,
)

private val DarkPalette = Palette(
    Color(0xFF131210),
    Color(0xFF211E1A),
    Color(0xFF1A1814),
    Color(0xFF352C20),
    Color(0xFF4E3F2B),
    Color(0xFFF2EDE4),
    Color(0xFFA99E8D),
    Color(0xFF352F26),
    Color(0xFF2BC3AD),
    Color(0xFF8FE8DB),
    Color(0xFF49C486),
    Color(0xFFF0B32C),
    Color(0xFFFF6E55),
    true,
)

/**
 * Content read outside EczaTheme gets LightPalette as the default; a static local recomposes the
 * whole subtree when its value changes.
 */
val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { LightPalette }

@Composable
fun EczaTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val p = if (dark) DarkPalette else LightPalette
    // Both branches map the same five roles; all other scheme colors fall back to the defaults of
    // the light or dark base.
    val colors = if (dark) {
        darkColorScheme(
            primary = p.accent,
            background = p.bg,
            surface = p.surface,
            onBackground = p.fg,
            onSurface = p.fg,
        )
    } else {
        lightColorScheme(
            primary = p.accent,
            background = p.bg,
            surface = p.surface,
            onBackground = p.fg,
            onSurface = p.fg,
        )
    }

    val view = LocalView.current
    // In previews the context is not an Activity, so the cast below would fail.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar settings are applied
        // again when the system theme changes.
        SideEffect {
            val window = (view.context as Activity).window
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            val ctrl = WindowCompat.getInsetsController(window, view)
            // Because the bars are transparent, light backgrounds need dark bar icons, which is
            // what this flag requests.
            ctrl.isAppearanceLightStatusBars = !dark
            ctrl.isAppearanceLightNavigationBars = !dark
        }
    }

    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
