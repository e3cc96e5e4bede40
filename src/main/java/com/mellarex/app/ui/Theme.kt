/*
 * Builds the app's theme colors and fonts. palette() picks colors from a dark flag, an accent id
 * and a template string, and takes accent and on-accent colors from accentOf. For the "solid"
 * template it derives every surface from the accent's hue, using hueOf and the clamping hsl
 * helper. The result is supplied through LocalPalette and read inside composables through p.
 * Unknown accent ids fall back to the last accent pair in each theme.
 */
package com.mellarex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.mellarex.app.R
import kotlin.ranges.coerceIn

/**
 * When no provider is set, this default gives the light theme, the "violet" accent and the "prism"
 * template. Because it is a static local, changing the provided value recomposes the whole subtree
 * under the provider, not only the places that read it.
 */
val LocalPalette = staticCompositionLocalOf { palette(false, "violet", "prism") }

/** The current palette of the composition. */
val p: Palette
    /**
     * ReadOnlyComposable lets the getter run inline without a restart group of its own. Callers
     * get the palette from the nearest provider, or the default above.
     */
    @Composable @ReadOnlyComposable get() = LocalPalette.current

/** veep palette: 6 accent swatches [id, label].  */
val ACCENTS = listOf("violet" to "Veep violet", "red" to "Red", "blue" to "Airmail blue", "teal" to "Teal", "amber" to "Amber", "ink" to "Ink")

/**
 * Each of the five weights from 400 to 800 points at the same variable font, with its weight axis
 * set to match. A request for FontWeight(600) therefore gets a true 600 instance rather than
 * synthesized bolding.
 */
val jakarta = FontFamily(jakarta(400), jakarta(500), jakarta(600), jakarta(700), jakarta(800))

/**
 * Only weight 400 is registered, so any other requested weight resolves to this single font.
 */
val instrumentSerif = FontFamily(Font(R.font.instrument_serif, FontWeight(400)))

/** The Jakarta variable font, pinned to weight [w]. */
@OptIn(ExperimentalTextApi::class)
private fun jakarta(w: Int): Font =
    Font(R.font.jakarta, FontWeight(w), variationSettings = FontVariation.Settings(FontVariation.weight(w)))

/** [accent, accentInk] per theme. */
fun accentOf(id: String, dark: Boolean): Pair<Color, Color> = if (!dark) when (id) {
    "violet" -> Color(0xFF7B2FF7) to Color.White
    "ink" -> Color(0xFF111111) to Color.White
    "blue" -> Color(0xFF2747D4) to Color.White
    "teal" -> Color(0xFF0B7A5E) to Color.White
    "amber" -> Color(0xFFA65412) to Color.White
    else -> Color(0xFFCC2E1D) to Color.White
} else when (id) {
    "violet" -> Color(0xFFB794FF) to Color(0xFF1A0B3D)
    "ink" -> Color(0xFFF4F4F5) to Color(0xFF111111)
    "blue" -> Color(0xFF8EA0FF) to Color(0xFF0A1240)
    "teal" -> Color(0xFF3DDC97) to Color(0xFF032015)
    "amber" -> Color(0xFFF2A64B) to Color(0xFF2A1500)
    else -> Color(0xFFFF6A55) to Color(0xFF1A0602)
}

/**
 * The double modulo wraps negative hues too: h = -30 gives -30 % 360 = -30, then +360 = 330, then
 * % 360 = 330. Saturation and lightness are clamped to 0–1 because Color.hsl rejects values
 * outside that range, while alpha is passed through as given.
 */
private fun hsl(h: Float, s: Float, l: Float, a: Float = 1f): Color =
    Color.hsl(((h % 360f) + 360f) % 360f, s.coerceIn(0f, 1f), l.coerceIn(0f, 1f), a)

/** Palette for a theme, accent and template — the solid template hue-locks its surfaces to the accent. */
fun palette(dark: Boolean, accent: String, template: String): Palette {
    // The accent pair is computed for every template, but only the "waylines2" and fallback
    // branches use it directly. "prism" and "ink" use fixed colors instead, and "solid" uses only
    // the hue of a.
    val (a, ai) = accentOf(accent, dark)
    // An unknown template falls through to the neutral else palette with prism false, keeping the
    // given template string.
    return when (template) {
        "prism" -> if (!dark) Palette(false, Color(0xFFECEAFB), Color(0xFFE4E1F7), Color.White.copy(0.56f), Color.White.copy(0.82f), Color(0x17281E64), Color(0xFF16132E), Color(0xFF5C5878), Color(0xFF8D89A8), Color(0xFF7B2FF7), Color.White, Color(0xFF0A7D4F), Color(0xFFC62828), Color.White.copy(0.78f), Color.White.copy(0.70f), Color(0x730A0A0C), true, "prism", glassLine = Color.White.copy(0.78f), grad = listOf(Color(0xFF7B2FF7), Color(0xFFA855F7)))
        else Palette(true, Color(0xFF0C0A1A), Color(0xFF090713), Color.White.copy(0.07f), Color.White.copy(0.13f), Color.White.copy(0.08f), Color(0xFFF2F0FF), Color(0xFFABA6CB), Color(0xFF6F6A92), Color(0xFFA98BFF), Color.White, Color(0xFF3DDC97), Color(0xFFFF7A6B), Color.White.copy(0.10f), Color(0xA81C183A), Color(0x990A0A0C), true, "prism", glassLine = Color.White.copy(0.11f), grad = listOf(Color(0xFF7B2FF7), Color(0xFF9F5CFF)))
        "waylines2" -> if (!dark) Palette(false, Color(0xFFF2F2F5), Color(0xFFEAEAEE), Color.White.copy(0.66f), Color(0xFFE4E4EA), Color(0x1A0B0B12), Color(0xFF111114), Color(0xFF62626B), Color(0xFF94949D), a, ai, Color(0xFF0A7D4F), Color(0xFFC62828), Color.White, Color.White.copy(0.74f), Color(0x730A0A0C), template = "waylines2", glassLine = Color.White.copy(0.9f))
        else Palette(true, Color(0xFF0A0A0C), Color(0xFF111114), Color.White.copy(0.075f), Color(0xFF2C2C33), Color.White.copy(0.10f), Color(0xFFF4F4F5), Color(0xFFA6A6AE), Color(0xFF74747C), a, ai, Color(0xFF3DDC97), Color(0xFFFF7A6B), Color(0xFF24242A), Color(0xC21C1C21), Color(0x990A0A0C), template = "waylines2", glassLine = Color.White.copy(0.12f))
        "ink" -> if (!dark) Palette(false, Color(0xFFF3F0E8), Color(0xFFECE8DE), Color(0xFFFBF9F4), Color(0xFFE7E2D6), Color(0x1C16140F), Color(0xFF16140F), Color(0xFF6D675C), Color(0xFF9C9587), Color(0xFFF2541B), Color.White, Color(0xFF2F6B4F), Color(0xFFB3261E), Color(0xFFFBF9F4), Color(0xF2FBF9F4), Color(0x7316140F), template = "ink", bubbleOut = Color(0xFF16140F), bubbleOutInk = Color(0xFFF3F0E8), barInk = Color(0xFFF3F0E8), tabBar = Color(0xFF16140F))
        else Palette(true, Color(0xFF121210), Color(0xFF171714), Color(0xFF1C1B18), Color(0xFF282620), Color(0x1AEDE8DD), Color(0xFFEDE8DD), Color(0xFFA39C8E), Color(0xFF6F695E), Color(0xFFFF6B35), Color(0xFF160A04), Color(0xFF7FC8A0), Color(0xFFFF8A7A), Color(0xFF1C1B18), Color(0xF21C1B18), Color(0x99000000), template = "ink", bubbleOut = Color(0xFFEDE8DD), bubbleOutInk = Color(0xFF121210), barInk = Color(0xFF121210), tabBar = Color(0xFFEDE8DD))
        "solid" -> {
            // For other accents the hue comes from the accent of the current theme, and accentOf
            // returns different colors for light and dark. So the two variants of one accent may
            // get slightly different hues.
            val h = if (accent == "red") 212f else hueOf(a)   // red uses a fixed hue for the neutrals
            // Every hsl color here shares hue h and changes only saturation and lightness, so all
            // surfaces stay in the accent's hue family. The fourth hsl argument of .86f makes one
            // layer translucent. The fixed hex colors after Color.White match those of the light
            // fallback palette.
            if (!dark) Palette(false, hsl(h, .385f, .96f), hsl(h, .35f, .93f), hsl(h, .35f, .91f), hsl(h, .315f, .86f), hsl(h, .24499999f, .82f), hsl(h, .42000002f, .13f), hsl(h, .175f, .38f), hsl(h, .14f, .58f), hsl(h, .7f, .44f), Color.White, Color(0xFF0A7D4F), Color(0xFFC62828), hsl(h, .35f, .91f), hsl(h, .385f, .96f, .86f), Color(0x730A0A0C), template = "solid")
            else Palette(true, hsl(h, .315f, .07f), hsl(h, .315f, .05f), hsl(h, .24499999f, .13f), hsl(h, .22399999f, .19f), hsl(h, .21000001f, .2f), hsl(h, .21000001f, .95f), hsl(h, .14f, .68f), hsl(h, .105000004f, .45f), hsl(h, .7f, .66f), hsl(h, .7f, .1f), Color(0xFF3DDC97), Color(0xFFFF7A6B), hsl(h, .24499999f, .13f), hsl(h, .28f, .1f, .86f), Color(0x990A0A0C), template = "solid")
        }
        else -> if (!dark) Palette(false, Color(0xFFFFFFFF), Color(0xFFF6F6F6), Color(0xFFF1F1F1), Color(0xFFE8E8E8), Color(0xFFE6E6E6), Color(0xFF111111), Color(0xFF6B6B6B), Color(0xFF9A9A9A), a, ai, Color(0xFF0A7D4F), Color(0xFFC62828), Color(0xFFF1F1F1), Color(0xDBFFFFFF), Color(0x730A0A0C), false, template)
        else Palette(true, Color(0xFF0E0E10), Color(0xFF131316), Color(0xFF1B1B1F), Color(0xFF26262B), Color(0xFF2A2A2F), Color(0xFFF4F4F5), Color(0xFFA1A1A8), Color(0xFF6E6E76), a, ai, Color(0xFF3DDC97), Color(0xFFFF7A6B), Color(0xFF1F1F24), Color(0xDB1C1C20), Color(0x990A0A0C), false, template)
    }
}

/** Hue of a color in degrees. */
private fun hueOf(c: Color): Float {
    // colorToHSV fills a three-slot array with hue, saturation and value, in that order.
    val hsv = FloatArray(3)
    // Each channel goes from a 0–1 float to a 0–255 int by truncation. Alpha is forced to 255
    // because only the hue is read.
    android.graphics.Color.colorToHSV(android.graphics.Color.argb(255, (c.red * 255).toInt(), (c.green * 255).toInt(), (c.blue * 255).toInt()), hsv)
    // Slot 0 is the hue in degrees, from 0 up to but not including 360. A gray accent, such as the
    // light "ink" one, has no hue and yields 0.
    return hsv[0]
}

/** Color at hue `i` degrees, wrapped into 0–360. */
fun hueColor(i: Int, dark: Boolean, s: Float = .52f, l: Float = if (dark) .4f else .44f): Color =
    Color.hsl((((i % 360) + 360) % 360) / 360f * 360f, s, l)
