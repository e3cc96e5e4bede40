/*
 * Draws the app's decorative backdrop and its glass surface styles with Compose. rememberTile
 * rasterises one pattern unit into a bitmap once: stroked icon paths joined by dashed, bowed arcs.
 * Waylines then repeats that bitmap through an image shader over a flat fill and a vertical
 * gradient, whose bottom colour depends on the hour, and can drift it linearly. frosted and glass
 * clip a modifier, then either apply a haze blur from a composition-local HazeState or fall back
 * to a plain fill when no state is provided or the device reports low RAM. PlaneFlight separately
 * animates the first motif along a cubic curve each time its trigger changes to a positive value.
 */
package com.mellarex.app.ui

import android.app.ActivityManager
import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Repo
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import java.util.Calendar
import kotlin.math.atan2

// What glass panels blur.
val localBackdrop = staticCompositionLocalOf<HazeState?> { null }

// What frosted surfaces blur.
val localGlass = staticCompositionLocalOf<HazeState?> { null }

// Low-RAM devices get plain tinted fills instead of blur.
val lowEnd by lazy {
    // Evaluated once, on first read. Any exception from the service lookup or the cast yields
    // false, so blur stays enabled in that case.
    runCatching {
        (Repo.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .isLowRamDevice
    }.getOrDefault(false)
}

// A single paper plane flying along a Bezier each time trigger changes to a positive value.
@Composable
fun PlaneFlight(trigger: Int, color: Color, modifier: Modifier = Modifier) {
    // Starting at 1 means nothing is drawn before the first trigger, because the Canvas returns
    // early while the value is at least 1.
    val p = remember { Animatable(1f) } // 1 → done
    // Keyed on trigger, so a new value cancels a flight in progress and starts over.
    LaunchedEffect(trigger) {
        // Zero or negative values, including an initial 0, launch nothing and leave the plane
        // hidden.
        if (trigger <= 0) return@LaunchedEffect
        // Snapping to 0 restarts the flight from the beginning even if one is mid-air.
        p.snapTo(0f)
        p.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
    }
    // The motif data uses a 24-unit coordinate box, which the s / 24 scale below maps onto s
    // pixels.
    val path = remember { PathParser().parsePathString(MOTIFS[0]).toPath() } // paper plane (first motif)
    Canvas(modifier.fillMaxSize()) {
        val t = p.value
        if (t >= 1f) return@Canvas
        val w = size.width; val h = size.height
        val route = Path().apply {
            // The curve starts 70 px left of and 90 px above the bottom-right corner and ends at
            // 70% of the width and 15% of the height.
            moveTo(w - 70f, h - 90f)
            cubicTo(0.55f * w, 0.75f * h, 0.95f * w, 0.45f * h, 0.7f * w, 0.15f * h)
        }
        val pm = PathMeasure().apply { setPath(route, false) }
        val pos = pm.getPosition(pm.length * t)
        val tan = pm.getTangent(pm.length * t)
        // The plane's tip points up-right in its own coordinates, about -45 degrees on screen.
        // Adding 45 turns it to follow the tangent: a rightward tangent (0 degrees) rotates the
        // glyph 45 degrees clockwise, so it points right.
        val angle = Math.toDegrees(atan2(tan.y, tan.x).toDouble()).toFloat() + 45f
        for (k in 1..6) { // sparkle trail
            // Each dot sits 0.035 of progress behind the one before it. The clamp parks early dots
            // at the route's start instead of at negative positions.
            val tt = (t - k * 0.035f).coerceAtLeast(0f)
            // Dot alpha is (1 - t) times (0.5 - 0.07k): at t = 0, the first dot gets 0.43 and the
            // sixth gets 0.08.
            drawCircle(color.copy(alpha = (1f - t) * (0.5f - k * 0.07f).coerceAtLeast(0f)), 4f, pm.getPosition(pm.length * tt))
        }
        // The glyph shrinks from 54 px at t = 0 to 54 × 0.55 = 29.7 px at t = 1.
        val s = 54f * (1f - 0.45f * t)
        // Translating by half the size centres the glyph box on the route point, and rotating
        // about the box centre keeps it centred there.
        withTransform({ translate(pos.x - s / 2, pos.y - s / 2); rotate(angle, pivot = Offset(s / 2, s / 2)) }) {
            scale(s / 24f, s / 24f, pivot = Offset.Zero) {
                // Alpha 1 - t² fades late in the flight: at t = 0.5 it is still 0.75.
                drawPath(path, color.copy(alpha = 1f - t * t), style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

// The backdrop pattern: motifs scattered over dashed route arcs between nodes,
// tiled seamlessly and optionally drifting.
private val MOTIFS = listOf(
    "M14.54 21.69a.5.5 0 0 0 .94-.03l6.5-19a.5.5 0 0 0-.64-.64l-19 6.5a.5.5 0 0 0-.03.94l7.93 3.18a2 2 0 0 1 1.11 1.11zM21.85 2.15L10.91 13.09", // send / paper plane
    "M12 22s-8-6.5-8-12a8 8 0 0 1 16 0c0 5.5-8 12-8 12zM12 13a3 3 0 1 0 0-6 3 3 0 0 0 0 6z", // location pin
    "M4 6h16v12H4zM4 7l8 6 8-6", // mail / envelope
    "M12 20s-7-4.4-7-10a4 4 0 0 1 7-2.6A4 4 0 0 1 19 10c0 5.6-7 10-7 10z", // heart
    "M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z", // sparkle
    "M7.9 20A9 9 0 1 0 4 16.1L2 22Z", // chat bubble
    "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20zM16.2 7.8l-2.1 6.3-6.3 2.1 2.1-6.3z", // compass
    "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 10v2a7 7 0 0 1-14 0v-2M12 19v3", // microphone
    "M14.5 4h-5L7 7H4a2 2 0 0 0-2 2v9a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V9a2 2 0 0 0-2-2h-3zM12 16a3 3 0 1 0 0-6 3 3 0 0 0 0 6z", // camera
    "M12 3v18M12 5h7l2 2.5-2 2.5h-7M12 12H6l-2 2.5L6 17h6", // signpost
    "M4 15s1-1 4-1 5 2 8 2 4-1 4-1V3s-1 1-4 1-5-2-8-2-4 1-4 1zM4 22v-7", // flag-on-pole
    "M6 3h12v18H6zM9 7h6M9 11h6M9 15h4", // receipt / ticket
)
/**
 * Parsed once. List order matches MOTIFS, so a spot's motif index selects its path here.
 */
private val PATHS: List<Path> by lazy { MOTIFS.map { PathParser().parsePathString(it).toPath() } }

/**
 * x and y are fractions of the tile's width and height. Every motif index must stay below the 12
 * entries of MOTIFS, because the index looks up PATHS directly.
 */
private val SPOTS = listOf( // motif placements: position, motif index, scale, rotation
    Spot(0.08f, 0.10f, 0, 1.0f, -12f), Spot(0.36f, 0.060f, 4, 0.7f, 10f),
    Spot(0.62f, 0.14f, 2, 0.9f, 6f), Spot(0.88f, 0.080f, 1, 0.9f, 0f),
    Spot(0.20f, 0.30f, 3, 0.8f, -8f), Spot(0.50f, 0.340f, 9, 1.0f, 4f),
    Spot(0.78f, 0.30f, 5, 0.85f, 12f), Spot(0.06f, 0.52f, 6, 0.9f, 0f),
    Spot(0.32f, 0.56f, 7, 0.75f, -14f), Spot(0.62f, 0.540f, 0, 0.8f, 28f),
    Spot(0.90f, 0.50f, 11, 0.8f, -6f), Spot(0.16f, 0.76f, 8, 0.85f, 8f),
    Spot(0.44f, 0.80f, 1, 0.75f, -4f), Spot(0.70f, 0.740f, 10, 0.85f, 10f),
    Spot(0.92f, 0.86f, 4, 0.6f, -20f), Spot(0.30f, 0.94f, 2, 0.7f, -10f),
    Spot(0.60f, 0.950f, 3, 0.6f, 14f),
)
/**
 * Each pair indexes into the 17 SPOTS, 0 to 16, and an arc runs from the first spot to the second.
 */
private val ROUTES = listOf( // dashed arcs between constellation-adjacent spots
    0 to 4, 4 to 5, 5 to 2, 2 to 3, 5 to 9, 9 to 13, 13 to 14, 4 to 8,
    8 to 12, 12 to 16, 7 to 11, 11 to 15, 6 to 10, 1 to 5, 9 to 10,
)

// The Waylines pattern drawn as in-canvas background content.
@Composable
fun Waylines(color: Color, modifier: Modifier = Modifier) {
    val p = p
    val prefs by Repo.prefs.flow.collectAsState()
    // With the pattern off, only the flat fill is drawn, and no tile bitmap is built.
    if (prefs.pattern == "off") {
        Canvas(modifier.fillMaxSize()) { drawRect(p.bg) }
        return
    }
    // This colour is the tile's remember key, so a different colour or dark flag re-rasterises the
    // bitmap.
    val tile = rememberTile(color.copy(alpha = if (p.dark) 0.16f else 0.13f))
    // Drift needs both the "moving" pattern setting and animations turned on.
    val moving = prefs.pattern == "moving" && prefs.animations
    val transition = rememberInfiniteTransition("waylines")
    // One full tile of drift every two minutes.
    val drift by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(120_000, easing = LinearEasing)), label = "drift"
    )
    // Rebuilt only when the tile bitmap changes.
    val tileShader = remember(tile) {
        ShaderBrush(ImageShader(tile, TileMode.Repeated, TileMode.Repeated))
    }
    // The hour is read when this is remembered, and again only when p.dark changes.
    val flush = remember(p.dark) { hourTint(p.dark) }
    Canvas(modifier.fillMaxSize()) {
        drawRect(p.bg)
        // The gradient fades from a faint wash of the colour at the top, through transparent, to
        // the hour tint at the bottom.
        drawRect(
            Brush.verticalGradient(listOf(
                color.copy(alpha = if (p.dark) 0.10f else 0.07f), Color.Transparent, flush
            ))
        )
        val offset = if (moving) drift else 0f
        // At drift 1 the shift is exactly one tile, which looks the same as 0 because the shader
        // repeats, so the loop has no visible jump. For a 960×1200 tile, drift 0.5 shifts by 480,
        // 600.
        translate(-tile.width * offset, -tile.height * offset) {
            // The rect is one tile larger in each direction, so the canvas stays covered after the
            // shift.
            drawRect(tileShader, size = Size(size.width + tile.width, size.height + tile.height))
        }
    }
}

// Frosted surface: blurs the localGlass content, or falls back to a near-opaque fill.
@Composable
fun Modifier.frosted(shape: Shape, strong: Boolean = false, tint: Color? = null): Modifier {
    val p = p
    // On low-RAM devices this is null, which takes the plain-fill path.
    val glass = localGlass.current?.takeUnless { lowEnd }
    val edge = Color.White.copy(alpha = if (p.dark) 0.10f else 0.6f)
    var m = this.clip(shape)
    m = if (glass == null) {
        // A caller's tint is forced to 0.96 alpha here, whatever alpha it was given.
        m.background(tint?.copy(alpha = 0.96f) ?: p.floating)
    } else {
        m.hazeEffect(glass) {
            blurRadius = 24.dp
            backgroundColor = p.solidBg
            noiseFactor = 0f
            // The default tint is 0.74 alpha in dark and 0.78 in light when strong, otherwise 0.58
            // and 0.64. An explicit tint is used with its own alpha.
            tints = listOf(HazeTint(
                tint
                    ?: p.solidBg.copy(
                        alpha = if (strong) (if (p.dark) 0.74f else 0.78f)
                            else (if (p.dark) 0.58f else 0.64f),
                    ),
            ))
            fallbackTint = HazeTint(tint?.copy(alpha = 0.96f) ?: p.floating) // used where blur is unavailable
        }
    }
    // The 0.8 dp edge is added on both paths.
    return m.border(0.8.dp, edge, shape)
}

// Glass panel: blurs the localBackdrop content under a capped tint, with an
// optional hairline rim (`bordered`).
@Composable
fun Modifier.glass(shape: Shape, card: Color = p.card, bordered: Boolean = true): Modifier {
    val p = p
    val glass = localBackdrop.current?.takeUnless { lowEnd }
    var m = this.clip(shape)
    // The card's alpha is capped but never raised: 0.9 becomes 0.58 in light mode, while 0.3 stays
    // 0.3.
    val tint = card.copy(alpha = minOf(card.alpha, if (p.dark) 0.50f else 0.58f))
    m = if (glass == null) {
        // Without blur, the card colour is used unchanged.
        m.background(card)
    } else {
        m.hazeEffect(glass) {
            blurRadius = 20.dp
            backgroundColor = p.solidBg
            noiseFactor = 0f
            tints = listOf(HazeTint(tint))
            // The fallback adds 0.25 alpha, capped at 0.92, so 0.5 becomes 0.75. It then
            // composites the result over the background at half alpha.
            fallbackTint = HazeTint(card.copy(alpha = (card.alpha + 0.25f).coerceAtMost(0.92f))
                .compositeOver(p.bg.copy(alpha = 0.5f)))
        }
    }
    // A fully transparent glassLine falls back to a faint white rim.
    val rim = if (p.glassLine.alpha > 0f) p.glassLine else Color.White.copy(if (p.dark) 0.07f else 0.5f)
    return if (bordered) m.border(1.dp, rim, shape) else m
}

// One repeatable unit of the pattern, rasterised once (re-rendered when the
// colour or the density changes).
@Composable
private fun rememberTile(color: Color): ImageBitmap {
    val density = LocalDensity.current
    return remember(color, density.density) {
        // The tile is 320 dp wide in pixels, and its height is 1.25 times that: at density 2.75
        // that gives 880 × 1100.
        val width = (320 * density.density).toInt()
        val height = (width * 1.25f).toInt()
        ImageBitmap(width, height).also { image ->
            val drawScope = CanvasDrawScope()
            val canvas = androidx.compose.ui.graphics.Canvas(image)
            // The draw scope is pointed at the bitmap's own canvas, so the pattern is drawn
            // off-screen once.
            drawScope.draw(density, LayoutDirection.Ltr, canvas, Size(image.width.toFloat(), image.height.toFloat())) {
                // One pattern unit is 4 dp in pixels.
                tile(color, density.density * 4f)
            }
        }
    }
}

private fun DrawScope.tile(color: Color, unit: Float) {
    val w = size.width
    val h = size.height
    // Each dash is 0.25 units long, with a 1.1-unit gap.
    val dashArc = PathEffect.dashPathEffect(floatArrayOf(unit * 0.25f, unit * 1.1f), 0f)
    // Drawing all nine copies shifted by a whole tile brings in the parts of shapes that spill
    // past an edge, entering from the opposite side. Repeated tiles then meet without seams.
    for (tx in -1..1) for (ty in -1..1) {
        translate(left = tx * w, top = ty * h) {
            for ((ai, bi) in ROUTES) { // dashed, sagging routes between some spots
                val a = SPOTS[ai]; val b = SPOTS[bi]
                val ax = a.x * w; val ay = a.y * h; val bx = b.x * w; val by = b.y * h
                val route = Path().apply {
                    moveTo(ax, ay)
                    // bow the route in a consistent direction
                    val cx = (ax + bx) / 2 + (by - ay) * 0.22f
                    val cy = (ay + by) / 2 - (bx - ax) * 0.22f
                    quadraticTo(cx, cy, bx, by)
                }
                drawPath(route, color.copy(alpha = color.alpha * 0.8f), style = Stroke(unit * 0.16f, cap = StrokeCap.Round, pathEffect = dashArc))
            }
            for (s in SPOTS) { // the field notes
                // A motif spans 5.2 units times the spot's scale: with 4 dp units and scale 0.75,
                // that is 15.6 dp.
                val sz = unit * 5.2f * s.s
                withTransform({
                    translate(left = s.x * w - sz / 2, top = s.y * h - sz / 2)
                    rotate(s.a, pivot = Offset(sz / 2, sz / 2))
                }) {
                    scale(sz / 24f, sz / 24f, pivot = Offset.Zero) {
                        // The 1.6 stroke width is in the 24-unit path space, so it scales with the
                        // glyph to 1.6 × sz / 24 pixels.
                        drawPath(PATHS[s.m], color, style = Stroke(1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                }
            }
        }
    }
}

// Time-of-day tint for the bottom of the backdrop gradient: dawn, day, dusk, night.
private fun hourTint(dark: Boolean): Color {
    // This is the hour from a default Calendar, in the device's time zone.
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Hours 21 through 4 fall to the else branch.
    val base = when (h) {
        in 5..9 -> Color(0xFFFFB36B)   // dawn
        in 10..16 -> Color(0xFF6BC8FF) // sky
        in 17..20 -> Color(0xFFFF7A59) // sunset
        else -> Color(0xFF6B5BFF)      // indigo
    }
    return base.copy(alpha = if (dark) 0.07f else 0.06f)
}
