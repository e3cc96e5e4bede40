package com.mellarex.app.ui.screens

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * The note-face shape catalog.
 *
 * Every shape is sampled once into a fixed-length polygon (the same vertex count for all
 * shapes), normalized to the ±1 box and cached, so any two shapes can be morphed into each
 * other vertex by vertex with [lerp].
 */
object NoteShapes {

    /** Stored catalog keys, in tile order. "square" first = the default. */
    val keys = listOf("square", "circle", "heart", "star", "hexagon", "flower", "cloud", "cat", "blob")

    /**
     * Resolve a stamp of the form `vnote-<shape>_...` to a catalog key.
     * The part before the first `_` is the shape keyword. Missing, unknown or foreign
     * stamps fall back to the square.
     */
    fun of(stamp: String?): String {
        val keyword = stamp
            ?.takeIf { it.startsWith("vnote-") }
            ?.removePrefix("vnote-")
            ?.substringBefore('_')
        // A null keyword is never in keys, so the !! is reached only for a non-null match.
        return if (keyword in keys) keyword!! else "square"
    }

    /** Centers the polygon on its bounding box and scales its larger extent to 2. */
    private fun fit(closed: FloatArray): FloatArray {
        val m = closed.size
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until m) {
            val v = closed[i]
            if (i % 2 == 0) { minX = min(minX, v); maxX = max(maxX, v) }
            else { minY = min(minY, v); maxY = max(maxY, v) }
        }
        // Aspect ratio is kept. Extents 4 wide and 2 high give s = 0.5, so x spans ±1 and y spans
        // ±0.5.
        val s = 2f / max(maxX - minX, maxY - minY)
        val cx = (minX + maxX) / 2f
        val cy = (minY + maxY) / 2f
        val out = FloatArray(m)
        for (i in 0 until m) {
            out[i] = if (i % 2 == 0) (closed[i] - cx) * s else (closed[i] - cy) * s
        }
        return out
    }

    /** Fitted polygons keyed by shape. Keys are stable, so this never invalidates. */
    private val cache = HashMap<String, FloatArray>()

    /**
     * HashMap is not thread-safe, so lookups are locked. The build runs inside the lock, so
     * concurrent first callers build a shape only once.
     */
    fun points(key: String): FloatArray = synchronized(cache) {
        cache.getOrPut(key) { build(key) }
    }

    /**
     * Every shape has this vertex count, which is what lets [lerp] pair vertices one to one.
     */
    private const val N = 144

    /**
     * Vertex 0 sits at -π/2, the top when y points down. All shapes start there, so morphs don't
     * twist.
     */
    private fun angle(i: Int) = -PI / 2 + 2 * PI * i / N

    /**
     * Each shape's form, mostly as a radius function over a uniform turn starting at the top.
     * Unknown keys get the blob.
     */
    private fun build(key: String): FloatArray = when (key) {
        "circle" -> polar { 1.0 }
        // Squircle.
        "square" -> polar { t: Double ->
            (abs(cos(t)).pow(5.0) + abs(sin(t)).pow(5.0)).pow(-0.2)
        }
        // Parametric heart curve.
        "heart" -> {
            // Ten samples per output vertex keep linear interpolation by angle close to the curve.
            val n = 1440
            val px = DoubleArray(n); val py = DoubleArray(n)
            for (i in 0 until n) {
                val t = 2 * PI * i / n
                px[i] = 16 * sin(t).pow(3.0)
                py[i] = -(13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t))
            }
            curve(px, py)
        }
        // Five-pointed star.
        "star" -> polar { t: Double ->
            0.56 + 0.44 * ((1 + cos(5 * (t + PI / 2))) / 2).pow(1.5)
        }
        // Pointy-top hexagon.
        "hexagon" -> polar { t: Double ->
            val a = PI / 3
            // The double modulo keeps Kotlin's signed % non-negative. u is the offset from the
            // nearest side's center, in [-π/6, π/6), so the radius reaches 1 at the corners, with
            // the top being a corner.
            val u = ((t + PI / 2) % a + a) % a - a / 2
            cos(a / 2) / cos(u) * 0.8 + 0.18600000000000003
        }
        // Eight round petals.
        "flower" -> polar { t: Double ->
            0.78 + 0.22 * abs(cos(4 * (t + PI / 2))).pow(0.6)
        }
        // Flat bottom (lower half of the turn, y pointing down) with a bumpy top.
        "cloud" -> polar { t: Double ->
            val s = sin(t)
            // In the lower half, 0.66 / sin(t) traces the line y = 0.66, giving the flat bottom,
            // capped at 0.92.
            if (s > 0.05) minOf(0.92, 0.66 / s)
            else 0.8 + 0.13 * abs(cos(3.5 * (t + PI / 2))).pow(0.7)
        }
        // Round head with two ears as bumps either side of the top.
        "cat" -> polar { t: Double ->
            var ears = 0.0
            // The apexes are -π/2 ∓ 0.62, which places them symmetric about the top.
            for (apex in listOf(-2.1907963267948967, -0.9507963267948966)) {
                // The angle distance wraps across ±π. Each ear fades to zero 0.36 rad from its
                // apex.
                val near = maxOf(0.0, 1 - abs(wrappedDiff(t, apex)) / 0.36)
                ears += 0.42 * near.pow(1.15)
            }
            0.82 + ears
        }
        // Fourier wobble; also the fallback for unknown keys.
        else -> polar { t: Double ->
            1.0 + sin(3 * t + 0.7) * 0.08 + cos(5 * t + 1.3) * 0.06 + sin(2 * t) * 0.04
        }
    }

    /** Radius function over the turn → fitted closed polygon of [N] vertices. */
    private fun polar(radius: (Double) -> Double): FloatArray {
        val xy = FloatArray(2 * N)
        for (i in 0 until N) {
            val a = angle(i)
            val r = radius(a)
            xy[2 * i] = (cos(a) * r).toFloat()
            xy[2 * i + 1] = (sin(a) * r).toFloat()
        }
        return fit(xy)
    }

    /** Closed curve through (px,py) samples, resampled by angle around the center of their
     *  bounding box, with the radius interpolated linearly between neighbouring samples. */
    private fun curve(px: DoubleArray, py: DoubleArray): FloatArray {
        val cx = (px.min() + px.max()) / 2
        val cy = (py.min() + py.max()) / 2
        // This only works if each angle around the center meets the curve once.
        val samples = px.indices.map { Pair(atan2(py[it] - cy, px[it] - cx), hypot(px[it] - cx, py[it] - cy)) }
            .sortedBy { it.first }
        val angs = samples.map { it.first }
        val radii = samples.map { it.second }
        return polar { t ->
            var a = t
            // Folds the angle into (-π, π], the range of atan2.
            while (a > PI) a -= 2 * PI
            while (a <= -PI) a += 2 * PI
            val j = angs.indexOfFirst { it >= a }
            // j is -1 past the last sample and 0 before the first; both cases interpolate across
            // the seam.
            if (j <= 0) {
                // Between the last and the first sample, across the ±π seam.
                val lo = angs.size - 1
                val span = angs[0] + 2 * PI - angs[lo]
                val f = (if (a < angs[0]) a + 2 * PI else a) - angs[lo]
                val w = (f / span).coerceIn(0.0, 1.0)
                radii[lo] + (radii[0] - radii[lo]) * w
            } else {
                // Guards against two samples sharing an angle.
                val w = (a - angs[j - 1]) / (angs[j] - angs[j - 1]).coerceAtLeast(1e-9)
                radii[j - 1] + (radii[j] - radii[j - 1]) * w
            }
        }
    }

    private fun wrappedDiff(a: Double, b: Double): Double {
        var d = a - b
        while (d > PI) d -= 2 * PI
        while (d < -PI) d += 2 * PI
        return d
    }

    /** Per-vertex linear blend between two outlines. */
    fun lerp(a: FloatArray, b: FloatArray, t: Float) =
        FloatArray(a.size) { i -> a[i] + (b[i] - a[i]) * t }

    // --- drawing ---

    /** Closed outline: unit box → min(wFrac,hFrac)/2 minus an optional uniform inset,
     *  centered at the midpoint. */
    fun path(pts: FloatArray, wFrac: Float, hFrac: Float, inset: Float = 0f): Path {
        // The smaller side sets the scale. For example, 1 × 0.8 gives s = 0.4 before the inset.
        val s = min(wFrac, hFrac) / 2f - inset
        val cx = wFrac / 2f
        val cy = hFrac / 2f
        return Path().apply {
            moveTo(cx + pts[0] * s, cy + pts[1] * s)
            var i = 2
            while (i < pts.size) {
                lineTo(cx + pts[i] * s, cy + pts[i + 1] * s)
                i += 2
            }
            close()
        }
    }
}
