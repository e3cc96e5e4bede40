package com.mellarex.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver

/** a palette: the colours a surface reads. */
data class Palette(
    val dark: Boolean,
    val bg: Color,
    val bg2: Color,
    val card: Color,
    val card2: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val accentInk: Color,   // ink used on accent fills
    val ok: Color,
    val danger: Color,
    val bubbleIn: Color,    // their bubble
    val bar: Color,
    val scrim: Color,
    val prism: Boolean = false,
    val template: String = "prism",
    val bubbleOut: Color = accent,         // OUR bubble: accent by default
    val bubbleOutInk: Color = accentInk,
    val barInk: Color = text,              // the bar's glyph/label colour: text by default
    val tabBar: Color = bar,
    val glassLine: Color = Color.Transparent,
    val grad: List<Color> = emptyList(),   // this template's own gradient; used when it has 2+ stops
) {
    /** the OPAQUE base window colour. */
    private val base get() = Color(if (dark) 0xFF111114 else 0xFFF7F6FB)

    /** ink: true for the "ink" template. */
    val ink get() = template == "ink"

    /** waylines: true for both Waylines templates. */
    val waylines get() = template == "waylines" || template == "waylines2"

    /** Waylines 2 only. */
    val w2 get() = template == "waylines2"
    /**
     * Composites bg over the opaque base, so the result is always fully opaque even when bg is
     * translucent. A bg with alpha 0 yields the base itself (0xFF111114 when dark), and a bg with
     * alpha 1 yields bg unchanged. Use this where a see-through colour would show whatever lies
     * underneath.
     */
    val solidBg get() = bg.compositeOver(base)

    /** the bar colour composited over the opaque base. */
    val floating get() = bar.compositeOver(base)

    /** the Brush for an accent surface: SolidColor for plain templates,
     *  a linear gradient across the template's own colours otherwise. */
    val accentBrush: Brush
        get() = if (grad.size >= 2) Brush.linearGradient(grad) else SolidColor(accent)

    /** the brush for OUR chat bubble: the template's own gradient when it has one,
        the bubbleOut colour otherwise. */
    val outBrush: Brush
        get() = if (grad.size >= 2) Brush.linearGradient(grad) else SolidColor(bubbleOut)
}
