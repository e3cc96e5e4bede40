/*
 * Builds the app's icons as Compose vector images from SVG-style path strings. Three builders draw
 * a solid black path: an outline with round caps and joins, a plain fill, or several fills on a
 * larger viewport that is scaled down to 24dp. Ic holds each icon as a lazy property, so a path
 * string is parsed and its vector built only on first access, and later reads reuse that instance.
 * Shared fragments such as the ring, the bell or the camera are joined as strings, so an "off"
 * variant is its base path with a diagonal slash appended.
 */
package com.mellarex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Tiny vector-icon builders, all 24dp: round-capped strokes and fills on a
 *  24-unit viewport, multi-path fills on a 256-unit viewport. */
internal fun stroke(name: String, pathData: String, width: Float): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(pathData), stroke = SolidColor(Color.Black),
            strokeLineWidth = width, strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round).build()

/**
 * Same 24dp size and 24-unit viewport as stroke, but the shape is filled with no outline, as the
 * solid playFill and sparkle need.
 */
internal fun fill(name: String, pathData: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(pathData), fill = SolidColor(Color.Black)).build()

/**
 * Each string becomes its own filled path on a 256-unit viewport shown at 24dp, so every
 * coordinate is scaled by 24/256; for example 128 lands at 12dp, the middle of the icon.
 */
private fun ph(name: String, vararg p: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 256f, 256f).apply {
        // Paths are added in argument order, so a later one paints over an earlier one where they
        // overlap; with no strings the result is an empty icon.
        p.forEach { addPath(addPathNodes(it), fill = SolidColor(Color.Black)) }
    }.build()

/** The app's icons. Names that differ only in capitals are one icon; callers use the lowercase. */
object Ic {
    // The viewport and the size are both 24, so a width in path units equals the same number of
    // dp: 1.8 units is 1.8dp; bolder icons pass 2.2 to 3.
    private const val W = 1.8f
    private fun s(name: String, d: String, w: Float = W) = stroke(name, d, w)
    // A circle of radius 9 around (12,12), drawn as two half arcs because an SVG arc whose end
    // point equals its start point draws nothing.
    private const val RING = "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z"
    // A radius-4 circle at (12,8) for the head, then a half arc of radius 7.5 from (4.5,20) to
    // (19.5,20) for the shoulders.
    private const val HEAD = "M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM4.5 20a7.5 7.5 0 0 1 15 0"
    // A square body from (3,6) to (15,18) with a lens wedge opening to the right.
    private const val CAM = "M3 6h12v12H3zM15 10l6-3.5v11L15 14"
    // The capsule, then a U-shaped holder arc below it and a stand line from y 17.5 down to 21.
    private const val MIC = "M12 3a3 3 0 0 0-3 3v6a3 3 0 0 0 6 0V6a3 3 0 0 0-3-3zM5.5 11a6.5 6.5 0 0 0 13 0M12 17.5V21"
    private const val BELL = "M6 16v-5a6 6 0 0 1 12 0v5l1.5 2h-15zM10 20.5h4"
    // One closed handset outline, reused as it stands by phoneOff.
    private const val PHONE = "M5 4h4l2 5-2.5 1.5a11 11 0 0 0 5 5L15 13l5 2v4a2 2 0 0 1-2 2A16 16 0 0 1 3 6a2 2 0 0 1 2-2z"
    private const val SPEAKER = "M4 9h4l5-4v14l-5-4H4z"
    // A diagonal from (3.5,3.5) to (20.5,20.5); it begins with M, so appending it to any path
    // opens a new subpath and leaves the base shape intact.
    private const val SLASH = "M3.5 3.5l17 17"

    val admin by lazy { s("admin", "M12 3l8 3v6c0 5-3.5 8-8 9-4.5-1-8-4-8-9V6zM12 8.5a2 2 0 1 0 0 4a2 2 0 1 0 0-4zM8.5 16.5a3.5 3.5 0 0 1 7 0") }
    // The triangle, an upright bar, then "v0.01", a near-zero segment that round caps render as a
    // dot as wide as the stroke, 1.8dp, marking the point.
    val alert by lazy { s("alert", "M12 3.5L2.5 20h19zM12 10v4M12 17v0.01") }
    val back by lazy { s("back", "M15 5l-7 7 7 7", 2.2f) }
    val backspace by lazy { s("backspace", "M9 5h11v14H9l-6-7zM12 9l6 6M18 9l-6 6") }
    // The slash meets the ring where a 45-degree line through the centre crosses radius 9: 12 ±
    // 9/√2, about 5.6 and 18.4.
    val ban by lazy { s("ban", "${RING}M5.6 5.6l12.8 12.8") }
    val bell by lazy { s("bell", BELL) }
    val bellOff by lazy { s("bellOff", BELL + SLASH) }
    val book by lazy { s("book", "M5 4.5h10a4 4 0 0 1 4 4V20H8a3 3 0 0 1-3-3zM5 17a3 3 0 0 1 3-3h11") }
    val camera by lazy { s("camera", "M4 8h3.5l1.5-2.5h6L16.5 8H20v11H4zM12 10.5a3 3 0 1 0 0 6a3 3 0 1 0 0-6z") }
    val chat by lazy { s("chat", "M4 5h16v11H10l-5 4v-4H4z") }
    val check by lazy { s("check", "M5 12.5l4.5 4.5L19 7", 2.2f) }
    val chevron by lazy { s("chevron", "M9 5l7 7-7 7", 2.2f) }
    // The ring with hands running from the centre up to y 7.5 and toward (15,14).
    val clock by lazy { s("clock", "${RING}M12 7.5V12l3 2") }
    val close by lazy { s("close", "M6 6l12 12M18 6L6 18", 2.2f) }
    val code by lazy { s("code", "M8.5 7L3.5 12l5 5M15.5 7l5 5-5 5M13.5 5l-3 14") }
    val contacts by lazy { s("contacts", "M6 3h13v18H6zM12.5 8a2.5 2.5 0 1 0 0 5a2.5 2.5 0 1 0 0-5zM9 17a3.5 3.5 0 0 1 7 0M4 7h2M4 12h2M4 17h2") }
    val copy by lazy { s("copy", "M9 9h11v11H9zM5 15H4V4h11v1") }
    val crop by lazy { s("crop", "M6 2v16h16M2 6h16v16") }
    val crown by lazy { s("crown", "M3 8l4.5 4L12 5l4.5 7L21 8l-2 11H5z") }
    // A cylinder: the top ellipse, the sides with the bottom curve, and a middle band at y 12.
    val data by lazy { s("data", "M4 6c0-1.7 3.6-3 8-3s8 1.3 8 3-3.6 3-8 3-8-1.3-8-3zM4 6v12c0 1.7 3.6 3 8 3s8-1.3 8-3V6M4 12c0 1.7 3.6 3 8 3s8-1.3 8-3") }
    val download by lazy { s("download", "M12 4v11M7 10.5l5 5 5-5M5 20h14") }
    val exit by lazy { s("exit", "M14 4H5v16h9M10 12h10M17 8.5l3.5 3.5-3.5 3.5") }
    val eye by lazy { s("eye", "M2.5 12S6 5.5 12 5.5 21.5 12 21.5 12 18 18.5 12 18.5 2.5 12 2.5 12zM12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z") }
    val file by lazy { s("file", "M6 3h8l5 5v13H6zM14 3v5h5") }
    val fingerprint by lazy { s("fingerprint", "M7 11a5 5 0 0 1 10 0v2M12 11v5a6 6 0 0 1-1.5 4M9.5 11.5V14a8 8 0 0 1-1.5 5M14.5 13a10 10 0 0 1-0.8 6M4.5 9a8 8 0 0 1 15 0") }
    val flag by lazy { s("flag", "M5 21V4M5 4h12l-2 4.5 2 4.5H5") }
    val flipCam by lazy { s("flipCam", "M4 8h3.5l1.5-2.5h6L16.5 8H20v11H4zM9 13a3 3 0 0 1 5.5-1.5M15 14a3 3 0 0 1-5.5 1.5M14.5 9.5v2h-2M9.5 17.5v-2h2") }
    // The ring, an equator, and a lens-shaped meridian built from two curves meeting at the top
    // and bottom.
    val globe by lazy { s("globe", "${RING}M3 12h18M12 3c2.5 2.5 3.5 5.5 3.5 9s-1 6.5-3.5 9c-2.5-2.5-3.5-5.5-3.5-9s1-6.5 3.5-9z") }
    val grid by lazy { s("grid", "M4 4h7v7H4zM13 4h7v7h-7zM4 13h7v7H4zM13 13h7v7h-7z") }
    val group by lazy { s("group", "M9 5a3.5 3.5 0 1 0 0 7a3.5 3.5 0 1 0 0-7zM2.5 20a6.5 6.5 0 0 1 13 0M16 5.5a3 3 0 0 1 0 6M18 14.5a6 6 0 0 1 3.5 5.5") }
    val handWave by lazy { s("handWave", "M8 13V6.5a1.5 1.5 0 0 1 3 0V12M11 11V5a1.5 1.5 0 0 1 3 0v6M14 11V6.5a1.5 1.5 0 0 1 3 0V15a6 6 0 0 1-11 3.3L3.5 14a1.5 1.5 0 0 1 2.5-1.7L8 15") }
    val heart by lazy { s("heart", "M12 20s-8-4.8-8-10.5A4.5 4.5 0 0 1 12 7a4.5 4.5 0 0 1 8 2.5C20 15.2 12 20 12 20z") }
    // The question mark's hook, then the same near-zero dot trick as alert at y 17.5.
    val help by lazy { s("help", "${RING}M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-0.7 0.3-1 0.9-1 1.7v0.5M12 17.5v0.01") }
    val image by lazy { s("image", "M4 4h16v16H4zM4 16l5-5 4 4 2.5-2.5L20 17M15.5 7.5a1.5 1.5 0 1 0 0 3a1.5 1.5 0 1 0 0-3z") }
    val inArrow by lazy { s("inArrow", "M17 7L7 17M7 9v8h8") }
    val invite by lazy { s("invite", "M3 6h18v12H3zM3 7l9 6 9-6") }
    val leaf by lazy { s("leaf", "M5 19c0-8 5-14 15-14 0 10-6 15-14 15zM5 19l8-8") }
    val lock by lazy { s("lock", "M5 11h14v10H5zM8 11V7.5a4 4 0 0 1 8 0V11") }
    val logout by lazy { s("logout", "M9 4H5v16h4M16 8l4 4-4 4M20 12H10") }
    val map by lazy { s("map", "M3 6l6-2 6 2 6-2v14l-6 2-6-2-6 2zM9 4v14M15 6v14") }
    val mic by lazy { s("mic", MIC) }
    val micOff by lazy { s("micOff", MIC + SLASH) }
    val minimize by lazy { s("minimize", "M4 14h6v6M20 10h-6V4M10 14l-6 6M14 10l6-6") }
    val moon by lazy { s("moon", "M20 14.5A8 8 0 0 1 9.5 4a8 8 0 1 0 10.5 10.5z") }
    // Three radius-16 dots on y 128 at x 52, 128 and 204; scaled by 24/256 they sit at about 4.9,
    // 12 and 19.1dp, each 1.5dp in radius.
    val more by lazy {
        ph("more", "M128 112a16 16 0 1 0 0 32a16 16 0 1 0 0-32z", "M52 112a16 16 0 1 0 0 32a16 16 0 1 0 0-32z", "M204 112a16 16 0 1 0 0 32a16 16 0 1 0 0-32z")
    }
    val music by lazy { s("music", "M9 18V5l11-2v13M9 18a3 3 0 1 1-6 0a3 3 0 1 1 6 0zM20 16a3 3 0 1 1-6 0a3 3 0 1 1 6 0z") }
    val note by lazy { s("note", "M5 3h14v18H5zM9 8h6M9 12h6M9 16h4") }
    // A closed cloud outline with the slash appended straight after its z.
    val offline by lazy { s("offline", "M7 18h10a4 4 0 0 0 0.5-8A6 6 0 0 0 6 9.5a4.3 4.3 0 0 0 1 8.5z$SLASH") }
    val outArrow by lazy { s("outArrow", "M7 17L17 7M9 7h8v8") }
    // A 3-unit stroke keeps the two bars heavy at this small size.
    val pause by lazy { s("pause", "M8 5v14M16 5v14", 3f) }
    val pencil by lazy { s("pencil", "M4 20l1-4.5L15.5 5a2.1 2.1 0 0 1 3 3L8 18.5zM13.5 7l3 3") }
    val phone by lazy { s("phone", PHONE) }
    val phoneOff by lazy { s("phoneOff", PHONE + SLASH) }
    val play by lazy { s("play", "M7 4.5v15L19.5 12z") }
    // Filled counterpart of play, with its own slightly larger triangle.
    val playFill by lazy { fill("playFill", "M7 4v16l13-8z") }
    val plus by lazy { s("plus", "M12 5v14M5 12h14", 2.2f) }
    // Three bars rising from y 20 to heights 9, 16 and 6 units.
    val poll by lazy { s("poll", "M5 20v-9M12 20V4M19 20v-6", 2.4f) }
    val qr by lazy { s("qr", "M4 4h6v6H4zM14 4h6v6h-6zM4 14h6v6H4zM14 14h2v2h-2zM18 18h2v2h-2zM14 18h2M18 14h2") }
    val refresh by lazy { s("refresh", "M20 12a8 8 0 1 1-2.3-5.7M20 4v4.5h-4.5") }
    val rotate by lazy { s("rotate", "M4 12a8 8 0 1 0 2.3-5.7M4 4v4.5h4.5") }
    val screen by lazy { s("screen", "M3 4h18v12H3zM8 20h8M12 16v4") }
    val search by lazy { s("search", "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM16 16l4.5 4.5", 2f) }
    val send by lazy { s("send", "M21 3L10 14M21 3l-7 18-4-7-7-4z") }
    val share by lazy { s("share", "M12 3v12M7.5 7.5L12 3l4.5 4.5M5 12v8h14v-8") }
    val shield by lazy { s("shield", "M12 3l8 3v6c0 5-3.5 8-8 9-4.5-1-8-4-8-9V6z") }
    val smile by lazy { s("smile", "${RING}M8.5 14a4 4 0 0 0 7 0M9 9.5v0.01M15 9.5v0.01") }
    val sparkle by lazy {
        fill("sparkle", "M11 2c0.8 5 2 6.2 7 7-5 0.8-6.2 2-7 7-0.8-5-2-6.2-7-7 5-0.8 6.2-2 7-7zM19 14c0.3 2 0.8 2.7 3 3-2.2 0.3-2.7 1-3 3-0.3-2-0.8-2.7-3-3 2.2-0.3 2.7-1 3-3z")
    }
    val target by lazy { s("target", "${RING}M12 7.5a4.5 4.5 0 1 0 0 9a4.5 4.5 0 1 0 0-9zM12 11.5v1") }
    val text by lazy { s("text", "M5 7V4h14v3M12 4v16M9 20h6") }
    val timer by lazy { s("timer", "M12 5a8 8 0 1 0 0 16a8 8 0 1 0 0-16zM12 9v4l2.5 1.5M9.5 2.5h5") }
    val translate by lazy { s("translate", "M4 5h9M8.5 3v2M11 5c-1 4-3.5 7-7 9M6.5 9c1.5 2.5 3.5 4 6 5M13 21l4-10 4 10M14.5 17.5h5") }
    val trash by lazy { s("trash", "M4 7h16M10 4h4M6 7l1 13h10l1-13M10 11v6M14 11v6") }
    val undo by lazy { s("undo", "M9 14L4 9l5-5M4 9h10a6 6 0 0 1 0 12h-3") }
    val user by lazy { s("user", HEAD) }
    // A getter alias: each read returns the same lazily built vector as user, so no second icon is
    // made and its name stays "user".
    val person get() = user
    // Likewise returns the pencil instance, named "pencil".
    val edit get() = pencil
    val userPlus by lazy { s("userPlus", "M10 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM3 20a7 7 0 0 1 14 0M19 7v6M16 10h6") }
    val verified by lazy {
        // A twelve-point rosette, alternating points at the rim and dips inward, with a check mark
        // inside.
        s("verified", "M12 2.5l2.4 1.8 3-0.2 0.9 2.9 2.4 1.8-1 2.8 1 2.8-2.4 1.8-0.9 2.9-3-0.2L12 21.5l-2.4-1.8-3 0.2-0.9-2.9-2.4-1.8 1-2.8-1-2.8 2.4-1.8 0.9-2.9 3 0.2zM8.5 12l2.5 2.5 4.5-5")
    }
    val video by lazy { s("video", CAM) }
    // The ring around a right-pointing play triangle.
    val videoNote by lazy { s("videoNote", "${RING}M10 8.5v7l5.5-3.5z") }
    val videoOff by lazy { s("videoOff", CAM + SLASH) }
    // The speaker body with two arcs, radius 5 and 8.5, for sound.
    val volume by lazy { s("volume", "${SPEAKER}M16.5 8.5a5 5 0 0 1 0 7M19 6a8.5 8.5 0 0 1 0 12") }
    // The same speaker with an X to its right in place of the arcs.
    val volumeOff by lazy { s("volumeOff", "${SPEAKER}M16 9.5l5 5M21 9.5l-5 5") }
    // Three nested arcs, the same near-zero dot at y 19, and the slash.
    val wifiOff by lazy { s("wifiOff", "M2 8.5a15 15 0 0 1 20 0M5 12a10 10 0 0 1 14 0M8.5 15.5a5 5 0 0 1 7 0M12 19v0.01$SLASH") }
}
