package com.mellarex.app.ui

import android.app.Activity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import com.mellarex.app.data.Repo

/* ─────────── Theme, animated on every token change ─────────── */
@Composable
fun VeepTheme(content: @Composable () -> Unit) {
    val prefs by Repo.prefs.flow.collectAsState()
    // Any stored value other than "dark" or "light" follows the system setting.
    val isDark = when (prefs.theme) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    val target = palette(isDark, prefs.accent, prefs.template)
    // every token eases over 420ms instead of snapping
    @Composable
    fun glide(c: Color, label: String) = animateColorAsState(c, tween(420, easing = FastOutSlowInEasing), label).value
    // The copy animates only the colors; dark, prism and template switch at once from target. Only
    // the prism palettes carry a grad (two colors); the others leave it empty, so grad glides only
    // there.
    val p = target.copy(
        bg = glide(target.bg, "bg"), bg2 = glide(target.bg2, "bg2"), card = glide(target.card, "card"), card2 = glide(target.card2, "card2"),
        line = glide(target.line, "line"), text = glide(target.text, "text"), muted = glide(target.muted, "muted"), faint = glide(target.faint, "faint"),
        accent = glide(target.accent, "accent"), accentInk = glide(target.accentInk, "accentInk"), ok = glide(target.ok, "ok"), danger = glide(target.danger, "danger"),
        bubbleIn = glide(target.bubbleIn, "bubbleIn"), bar = glide(target.bar, "bar"), scrim = glide(target.scrim, "scrim"),
        bubbleOut = glide(target.bubbleOut, "bubbleOut"),
        bubbleOutInk = glide(target.bubbleOutInk, "bubbleOutInk"),
        barInk = glide(target.barInk, "barInk"),
        tabBar = glide(target.tabBar, "tabBar"),
        glassLine = glide(target.glassLine, "glassLine"),
        grad = target.grad.mapIndexed { i, c -> glide(c, "grad$i") },
    )
    // Both branches map identical fields; the dark or light builder only decides the defaults for
    // the roles not listed.
    val scheme = if (isDark)
        darkColorScheme(primary = p.accent, onPrimary = p.accentInk, background = p.bg, onBackground = p.text, surface = p.bg, onSurface = p.text,
            error = p.danger, outline = p.line, surfaceVariant = p.card, surfaceContainerHigh = p.card, surfaceContainerLow = p.bg2)
    else
        lightColorScheme(primary = p.accent, onPrimary = p.accentInk, background = p.bg, onBackground = p.text, surface = p.bg, onSurface = p.text,
            error = p.danger, outline = p.line, surfaceVariant = p.card, surfaceContainerHigh = p.card, surfaceContainerLow = p.bg2)
    // Text Size slider — scale the composition Density so every sp-sized text grows,
    // while dp layout stays identical in px.
    val d = LocalDensity.current
    // Status/nav bar icons: dark icons on light themes, light icons on dark themes.
    val view = LocalView.current
    // SideEffect runs after each successful composition, so the bar icons track every theme
    // change. Edit mode is skipped because a preview has no Activity window.
    if (!view.isInEditMode) SideEffect {
        // A context that is not itself an Activity leaves the bars unchanged.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).also {
            // This uses isDark, not the animated colors, so the icons flip at once while the
            // surfaces are still easing over 420ms.
            it.isAppearanceLightStatusBars = !isDark
            it.isAppearanceLightNavigationBars = !isDark
        }
    }

    // Only fontScale is multiplied, so dp sizes stay the same in px. With fontScale 1.0 and
    // textScale 1.2, 16.sp text renders like 19.2.sp; at density 2.625 that is about 50.4px
    // instead of 42px.
    CompositionLocalProvider(LocalPalette provides p, LocalDensity provides Density(d.density, d.fontScale * prefs.textScale)) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
