/*
 * Draws the app's brand mark and the screen backgrounds in Compose. drawMark chooses vector paths
 * by icon kind and draws them in a 64-unit artboard through iconPath. AppLogo scales one mark onto
 * a rounded tile. rememberMarkTile bakes two tilted copies of the mark into a bitmap, which
 * Watermark repeats across the screen. WebBackdrop stacks either a flat fill or the drifting
 * PrismGlow under that watermark, and each composable re-reads the icon and animation settings
 * from Repo.prefs.flow.
 */
package com.mellarex.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.mellarex.app.data.Repo

/**
 * Vertical gradient tile that AppLogo uses in place of the accent brush when the icon name ends in
 * "_violet".
 */
private val VEEP_TILE = Brush.verticalGradient(listOf(Color(0xFF8025F6), Color(0xFFB657FB)))

/** Draws the mark for the given icon kind in a 64-unit artboard; unknown kinds fall
 *  back to the route mark. */
private fun drawMark(scope: DrawScope, kind: String, color: Color) {
    // Any kind that matches no branch, including "route" itself, falls to the else branch, so an
    // unrecognised name still draws a mark.
    when (kind) {
        "signpost" -> {
            iconPath(scope, "M32 12 V52", color, strokeWidth = 5.5f)
            iconPath(scope, "M20 18 H42 L48 23.5 L42 29 H20 Z", color)
            // The lower arrow keeps the caller's alpha but scales it to 72%, so a half-transparent
            // colour gives 0.36.
            iconPath(scope, "M44 33 H22 L16 38.5 L22 44 H44 Z", color.copy(alpha = color.alpha * 0.72f))
            iconPath(scope, "M24 52 H40", color, strokeWidth = 5.5f)
        }
        "dots" -> {
            iconPath(
                scope,
                "M14 46 V22 a8 8 0 0 1 8-8 h20 a8 8 0 0 1 8 8 v14 a8 8 0 0 1-8 8 H24 l-10 8 z",
                color,
                strokeWidth = 4.5f,
            )
            // A dashed stroke with round caps, so it renders as a row of dots; its ends at (23,36)
            // and (41,24) are where the two circles below sit.
            iconPath(scope, "M23 36 L31 28 L41 24", color, strokeWidth = 3.2f, dashed = true)
            scope.drawCircle(color, radius = 3.6f, center = Offset(23f, 36f))
            scope.drawCircle(color, radius = 4.6f, center = Offset(41f, 24f))
        }
        "pin" -> {
            iconPath(
                scope,
                "M32 54 C27 47 15 41 15 28 A17 17 0 0 1 49 28 C49 41 37 47 32 54 Z",
                color,
            )
            // Punch the three dots out so what is underneath shows through.
            listOf(24.5f, 32f, 39.5f).forEach { x ->
                scope.drawCircle(
                    Color.Black, radius = 3.0f, center = Offset(x, 28.5f),
                    blendMode = BlendMode.Clear,
                )
            }
        }
        else -> iconPath( // "route"
            scope,
            "M16.81 17.39C17.53 17.39 18.83 17.4 19.48 17.43C20.13 17.46 20.31 17.5 20.69 17.56C21.08 17.62 21.28 17.63 21.8 17.8C22.31 17.97 23.19 18.26 23.78 18.56C24.37 18.87 24.92 19.31 25.33 19.64C25.73 19.97 25.86 20.11 26.21 20.54C26.56 20.98 26.39 20.55 27.43 22.24C28.47 23.94 31.54 29.24 32.44 30.74C33.34 32.23 32.83 31.22 32.83 31.22C32.83 31.22 32.36 32.25 33.09 31.01C33.81 29.78 36.25 25.39 37.18 23.79C38.11 22.19 38.28 21.98 38.67 21.41C39.07 20.84 39.25 20.67 39.53 20.37C39.81 20.07 39.94 19.91 40.37 19.6C40.8 19.28 41.52 18.76 42.09 18.46C42.67 18.17 43.16 17.99 43.8 17.81C44.45 17.64 45.34 17.5 45.95 17.43C46.57 17.35 46.4 17.34 47.5 17.37C48.6 17.39 51.56 17.52 52.57 17.6C53.58 17.68 53.25 17.71 53.57 17.86C53.88 18.01 54.22 18.25 54.45 18.49C54.67 18.74 54.8 19.03 54.9 19.32C54.99 19.62 55.02 19.94 55.02 20.26C55.01 20.58 54.95 20.89 54.85 21.25C54.76 21.61 54.66 21.9 54.43 22.41C54.2 22.92 53.89 23.53 53.46 24.29C53.03 25.04 53.33 24.69 51.83 26.93C50.32 29.18 46.06 35.37 44.41 37.74C42.76 40.12 42.59 40.3 41.93 41.19C41.27 42.08 40.9 42.52 40.44 43.1C39.97 43.67 39.56 44.16 39.14 44.64C38.71 45.11 38.29 45.56 37.87 45.96C37.45 46.36 37 46.74 36.63 47.02C36.27 47.31 36.01 47.48 35.68 47.67C35.35 47.87 34.98 48.06 34.65 48.19C34.31 48.33 33.95 48.43 33.65 48.51C33.36 48.58 33.2 48.61 32.88 48.63C32.57 48.65 32.2 48.69 31.78 48.63C31.36 48.57 30.79 48.44 30.35 48.29C29.9 48.13 29.52 47.92 29.13 47.69C28.75 47.45 28.41 47.2 28.03 46.86C27.65 46.53 27.32 46.22 26.87 45.69C26.41 45.15 25.86 44.44 25.31 43.65C24.75 42.85 25.32 43.86 23.54 40.94C21.75 38.03 16.27 28.88 14.61 26.16C12.95 23.44 13.92 25.08 13.58 24.62C13.25 24.15 12.94 23.77 12.59 23.38C12.23 22.99 11.77 22.57 11.43 22.29C11.09 22 10.91 21.86 10.54 21.66C10.18 21.46 9.47 21.19 9.22 21.07C8.97 20.94 9.06 20.92 9.06 20.92C9.06 20.92 9.11 20.55 9.24 20.31C9.37 20.08 9.61 19.74 9.86 19.49C10.1 19.23 10.42 18.97 10.71 18.77C11 18.56 11.23 18.43 11.59 18.26C11.95 18.1 12.47 17.91 12.86 17.79C13.26 17.67 13.58 17.61 13.96 17.55C14.35 17.49 14.7 17.45 15.18 17.42C15.65 17.4 16.09 17.39 16.81 17.39Z",
            color,
        )
    }
}

/** Renders the mark twice, at two offsets and tilts, into one square tile bitmap
 *  that the watermark repeats. */
@Composable
private fun rememberMarkTile(kind: String, color: Color): ImageBitmap {
    val density = LocalDensity.current
    return remember(kind, color, density.density) {
        // Tile edge of 132 dp in pixels, truncated; at density 2.0 this gives a 264×264 bitmap.
        val px = (132 * density.density).toInt()
        ImageBitmap(px, px).also { bitmap ->
            val d = density.density
            // CanvasDrawScope draws into the bitmap with no layout or window, so layout direction
            // is fixed to Ltr here.
            val scope = CanvasDrawScope()
            scope.draw(density, LayoutDirection.Ltr, Canvas(bitmap), Size(px.toFloat(), px.toFloat())) {
                // Two placements: one mark tilted -14°, the other tilted 12°.
                val rhythms = listOf(Triple(10f, 12f, -14f), Triple(76f, 78f, 12f))
                // Placements start at (10,12) and (76,78) dp, roughly half a tile apart, so copies
                // fall on a diagonal once the tile repeats.
                rhythms.forEach { (ox, oy, rot) ->
                    withTransform({ translate(ox * d, oy * d) }) {
                        // The pivot (20,20) dp is the centre of the scaled mark, since 32 units ×
                        // 0.625 = 20, so each copy turns about its own middle.
                        withTransform({ rotate(rot, Offset(20f * d, 20f * d)) }) {
                            // Scaling by 0.625 × density makes the 64-unit artboard 40 dp wide;
                            // the innermost transform is applied to the drawing first.
                            withTransform({ scale(0.625f * d, 0.625f * d, Offset.Zero) }) {
                                drawMark(this, kind, color)
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun iconPath(scope: DrawScope, d: String, color: Color, strokeWidth: Float = 0f, dashed: Boolean = false) {
    // Path data is parsed on every call, as SVG path syntax.
    val path = PathParser().parsePathString(d).toPath()
    // A positive strokeWidth draws an outline; the default 0 fills the path instead.
    if (strokeWidth > 0f) {
        // A 0.1-unit dash then a 5.4-unit gap, with round caps, repeats a dot every 5.5 units.
        val effect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(0.1f, 5.4f), 0f) else null
        scope.drawPath(
            path, color,
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = effect),
        )
    } else {
        scope.drawPath(path, color)
    }
}

/** The chosen icon's mark on its tile; icons ending in `_violet` use the violet tile,
 *  all others the theme's accent brush. */
@Composable
fun AppLogo(size: Dp, modifier: Modifier = Modifier) {
    val t = p
    val prefs by Repo.prefs.flow.collectAsState()
    // "pin_violet" gives "pin", "dots" has no underscore and stays whole, and an empty name
    // becomes "route".
    val kind = prefs.icon.substringBefore('_').ifEmpty { "route" }
    // Only the suffix picks the tile, so "route_violet" and "pin_violet" both get the gradient
    // above.
    val tile = if (prefs.icon.endsWith("_violet")) VEEP_TILE else t.accentBrush
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(tile),
        contentAlignment = Alignment.Center,
    ) {
        // Offscreen compositing gives the mark its own layer, so the Clear circles of the pin
        // erase only the mark and let the tile show through instead of cutting through the tile
        // itself.
        Canvas(Modifier.size(size * 0.72f).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
            // Maps the 64-unit artboard onto the canvas; a 100 px wide canvas gives f = 1.5625.
            val f = this.size.width / 64f
            withTransform({ scale(f, f, Offset.Zero) }) {
                drawMark(this, kind, Color.White)
            }
        }
    }
}

/** Tiles the chosen mark across the whole area at a faint alpha that depends on the
 *  theme. */
@Composable
fun Watermark(modifier: Modifier = Modifier) {
    val t = p
    val prefs by Repo.prefs.flow.collectAsState()
    val kind = prefs.icon.substringBefore('_').ifEmpty { "route" }
    // ink is tested first, so it overrides prism and ignores dark; otherwise prism with dark gives
    // 0.100.
    val alpha = when {
        t.ink -> 0.028f
        t.prism -> if (t.dark) 0.100f else 0.075f
        else -> if (t.dark) 0.085f else 0.065f
    }
    // The alpha is carried in the colour, so a theme change gives a new key and rememberMarkTile
    // builds a fresh bitmap.
    val tile = rememberMarkTile(kind, t.text.copy(alpha = alpha))
    // The shader brush is rebuilt only when the tile bitmap changes, not on every recomposition.
    val brush = remember(tile) {
        ShaderBrush(ImageShader(tile, TileMode.Repeated, TileMode.Repeated))
    }
    // Repeated tiling in both axes fills any canvas size from the single 132 dp tile.
    Canvas(modifier.fillMaxSize()) { drawRect(brush) }
}

/**
 * The Prism wash: four soft colour blobs over the background, slowly drifting and
 * rotating while animations are enabled.
 *
 * The blobs are laid out over an area 1.5 times the canvas, centred on it; the
 * rotation pivots on the canvas centre.
 */
@Composable
fun PrismGlow(modifier: Modifier = Modifier) {
    val t = p
    val prefs by Repo.prefs.flow.collectAsState()
    val colors = if (t.dark)
        listOf(Color(0xFF33287A), Color(0xFF163E5C), Color(0xFF43234F), Color(0xFF221C55))
    else
        listOf(Color(0xFFFFB8A8), Color(0xFFB8A4FF), Color(0xFF8ED4FF), Color(0xFFFFC9EE))
    // drift runs 0 to 1 over 26 s, then back to 0 over the next 26 s, without end.
    val infinite = rememberInfiniteTransition("prism")
    val drift by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(26_000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "drift",
    )
    // With animations off, amount stays 0, which gives no shift and no rotation below.
    val amount = if (prefs.animations) drift else 0f
    Canvas(modifier.fillMaxSize()) {
        drawRect(t.bg)
        // The two branches meet at amount 0.5 (−0.04 width); at 1 the shift is −0.04 + 0.07 =
        // +0.03 width.
        val tx = size.width * (if (amount < 0.5f) -0.08f * amount else -0.04f + (amount - 0.5f) * 0.14f)
        // Vertical shift rises to 0.03 height at 0.5, then falls to 0.03 − 0.06 = −0.03 height at
        // 1.
        val ty = size.height * (if (amount < 0.5f) 0.06f * amount else 0.03f - (amount - 0.5f) * 0.12f)
        // Tilt eases off the linear ramp: 6° at amount 0.5 and 8° at 1.
        val angle = 16f * amount - 8f * amount * amount
        withTransform({ translate(tx, ty) }) {
            withTransform({ rotate(angle, Offset(size.width / 2f, size.height / 2f)) }) {
                // Offsets and sizes are fractions of the enlarged area; the colours list has
                // exactly four entries in both themes, one for each blob by index.
                val blobs = listOf(
                    Offset(0.18f, 0.16f) to Size(0.28f, 0.22f),
                    Offset(0.84f, 0.30f) to Size(0.30f, 0.24f),
                    Offset(0.30f, 0.74f) to Size(0.32f, 0.26f),
                    Offset(0.80f, 0.86f) to Size(0.26f, 0.20f),
                )
                val w = size.width * 1.5f
                val h = size.height * 1.5f
                blobs.forEachIndexed { i, (center, extent) ->
                    val c = Offset(-size.width * 0.25f + center.x * w, -size.height * 0.25f + center.y * h)
                    // The larger of the two extents sets one round radius; the gradient reaches
                    // zero alpha at that radius, so the circle has no visible edge.
                    val radius = maxOf(extent.width * w, extent.height * h)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(colors[i].copy(alpha = 0.9f), colors[i].copy(alpha = 0f)),
                            center = c,
                            radius = radius,
                        ),
                        radius = radius,
                        center = c,
                    )
                }
            }
        }
    }
}

/** The background stack: the flat background (or the Prism wash) under the repeating
 *  watermark. */
@Composable
fun WebBackdrop(modifier: Modifier = Modifier) {
    val t = p
    // Prism replaces the flat fill because its Canvas paints bg itself before the blobs.
    if (t.prism) PrismGlow(modifier) else Canvas(modifier.fillMaxSize()) { drawRect(t.bg) }
    // Emitted after the background, so it draws on top when the caller stacks both, as in a Box.
    Watermark(modifier)
}
