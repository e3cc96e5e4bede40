/*
 * Shows and records video notes. NotePlayback plays a clip and draws a white ring along the note's
 * outline as playback advances. VideoNoteLayer is a fullscreen recorder overlay driven by a
 * NoteCam: it reads the phase, live, locked, secs, shape and review fields to choose between the
 * CameraX preview, a looping replay of the recorded file and spinners. Its buttons call the cam's
 * cancel, discard, flip and stopAndSend methods. Shapes are NoteShapes point arrays, and
 * rememberMorph blends between them so the clip, shadow and ring reshape together when a new shape
 * is picked. isVideoNote tells a note from an ordinary video by its kind and file-name prefix.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.media3.common.Player
import com.mellarex.app.Sfx
import com.mellarex.app.data.Message
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.frosted
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.delay

/** Plays a video note with a progress ring around its own outline; tap to leave. */
@Composable
fun NotePlayback(src: String, pts: FloatArray, modifier: Modifier = Modifier, onEnd: () -> Unit) {
    // The player comes from rememberPlayer, and both effects below are keyed on it, so a new
    // player gets a fresh listener and a fresh polling loop.
    val player = rememberPlayer(src)
    // Playback fraction in 0..1. It is read only inside drawWithContent, so each update redraws
    // the ring without recomposing the box.
    val pos = remember { mutableFloatStateOf(0f) }
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Tapping the box also calls onEnd, so the caller may get onEnd twice (a tap, then
                // the end of the clip) and should tolerate repeats.
                if (playbackState == Player.STATE_ENDED) onEnd()
            }
        }
        player.addListener(l)
        onDispose { player.removeListener(l) }
    }
    // The player reports no continuous progress, so the position is polled every 50 ms. The loop
    // stops when the effect leaves composition or the player changes.
    LaunchedEffect(player) {
        while (true) {
            val d = player.duration
            // Duration is not positive until the media is prepared, so the fraction is only
            // updated once it is known. For example, 4000 ms into a 10000 ms clip gives 0.4.
            if (d > 0) pos.floatValue = (player.currentPosition.toFloat() / d).coerceIn(0f, 1f)
            delay(50)
        }
    }
    val ringColor = Color.White
    Box(
        modifier
            .pointerInput(Unit) { detectTapGestures { onEnd() } }
            .drawWithContent {
                drawContent()
                val stroke = 3.dp.toPx()
                // The path is built from the note's points at the box's size, passing half the
                // stroke width as the final argument.
                val path = NoteShapes.path(pts, size.width, size.height, stroke / 2)
                val pm = PathMeasure()
                pm.setPath(path, false)
                val partial = Path()
                // Cuts the leading part of the outline whose length is the fraction times the
                // total length. At 0.4 the ring covers the first 40% of the outline, starting
                // where the path starts.
                pm.getSegment(0f, pm.length * pos.floatValue, partial, true)
                drawPath(partial, ringColor, style = Stroke(stroke, cap = StrokeCap.Round))
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The video is cropped to fill the box. The caller's modifier is expected to clip it to
        // the note's shape.
        PlayerSurface(player, modifier = Modifier.fillMaxSize(), scaleCrop = true)
        LoadState(player, modifier = Modifier.fillMaxSize().padding(14.dp))
    }
}

// ── Themed shape picker ──

@Composable
private fun ShapeIcon(key: String, selected: Boolean, onClick: () -> Unit) {
    val t = p
    // The points are recomputed only when the key changes, not on every frame of the scale
    // animation.
    val pts = remember(key) { NoteShapes.points(key) }
    // The selected icon grows to 115% with a bouncy spring. The scale is applied in graphicsLayer,
    // so the 40 dp touch target keeps its size.
    val scale by animateFloatAsState(
        if (selected) 1.15f else 1f, spring(Spring.DampingRatioMediumBouncy, 500f),
        label = "shape"
    )
    Box(
        Modifier.size(40.dp).clip(CircleShape)
            .background(if (selected) t.accent.copy(0.16f) else Color.Transparent)
            .press(scale = 0.85f, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(22.dp).graphicsLayer { scaleX = scale; scaleY = scale }) {
            val path = NoteShapes.path(pts, size.width, size.height, 1.dp.toPx())
            // The selected shape is drawn filled in the accent colour, and the others as a rounded
            // outline in 75% text colour.
            if (selected) drawPath(path, t.accent)
            else drawPath(
                path, t.text.copy(0.75f),
                style = Stroke(1.8.dp.toPx(), join = StrokeJoin.Round)
            )
        }
    }
}

// ── Fullscreen video-note recorder — CameraX preview inside a live-morphing shape ───────────────

@Composable
fun VideoNoteLayer(cam: NoteCam, onSend: () -> Unit) {
    // Leaving composition while inactive disposes the effect below, which turns keepScreenOn off
    // again once the recorder closes.
    if (!cam.active) return
    val t = p
    val view = LocalView.current
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // The system back action cancels the recording, the same as the CANCEL button.
    BackHandler { cam.cancel() }

    Popup(
        Whole,
        properties = PopupProperties(focusable = false, clippingEnabled = false)
    ) {
        val ent = remember { Animatable(0f) }
        // Entrance progress from 0 to 1. It fades the backdrop in and scales the shape from 60%
        // upward; at 0.5 the shape is drawn at 0.8 scale.
        LaunchedEffect(Unit) { ent.animateTo(1f, spring(Spring.DampingRatioNoBouncy, Spring.StiffnessHigh)) }
        // These are the blended points for the currently chosen shape. They change every frame
        // while a new shape is easing in.
        val morph = rememberMorph(cam.shape)
        // The outline is rebuilt whenever the blended points change, so the shadow and the clip
        // follow the morph.
        val morphOutline = remember(morph) { NoteOutline(morph) }

        val recording = cam.live
        val reviewing = cam.phase == NoteCam.Phase.Review
        // Fills the ring over a 60-second scale and clamps it at full. At 30 s the ring covers
        // half the outline, and the 250 ms tween smooths the steps between timer updates.
        val progress by animateFloatAsState((cam.secs / 60f).coerceIn(0f, 1f), tween(250), label = "fill")
        // One infinite transition drives both the blinking record dot and the pulsing record
        // button.
        val blink = rememberInfiniteTransition("rec")
        val recAlpha by blink.animateFloat(
            1f, 0.2f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "dot"
        )

        BoxWithConstraints(
            Modifier.fillMaxSize()
                .graphicsLayer { alpha = ent.value }
                .background(t.solidBg.copy(0.86f))
        ) {
            // The shape takes 82% of the available width, capped at 340 dp. A 400 dp-wide screen
            // gives 328 dp, and wider screens stop at 340 dp.
            val shapeSize = minOf(maxWidth * 0.82f, 340.dp)
            val breathe by blink.animateFloat(1f, 1.12f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "pulse")
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.weight(1f))
                // The hero: the camera preview (or the recorded clip), clipped to the morphing shape.
                Box(
                    Modifier.size(shapeSize).graphicsLayer { val s = 0.6f + 0.4f * ent.value; scaleX = s; scaleY = s }
                        .shadow(20.dp, morphOutline)
                        .clip(morphOutline)
                        .background(Color.Black)
                        .drawWithContent {
                            drawContent()
                            val stroke = 3.dp.toPx()
                            val path = NoteShapes.path(morph, size.width, size.height, stroke / 2)
                            drawPath(path, Color.White.copy(0.35f), style = Stroke(1.5.dp.toPx()))
                            // The faint full outline is always drawn. The bright progress segment
                            // is hidden in review and before recording time has accumulated.
                            if (progress > 0f && !reviewing) {
                                val pm = PathMeasure()
                                pm.setPath(path, false)
                                val partial = Path()
                                pm.getSegment(0f, pm.length * progress, partial, true)
                                drawPath(partial, Color.White, style = Stroke(stroke, cap = StrokeCap.Round))
                            }
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    val review = cam.review
                    // The review file is checked for null as well as the phase, because the replay
                    // needs a file to build its URI.
                    if (reviewing && review != null) {
                        // In review, loop the recorded clip full-bleed inside the shape.
                        PlayerSurface(
                            rememberPlayer(
                                Uri.fromFile(review).toString(),
                                loop = true
                            ),
                            Modifier.fillMaxSize(), scaleCrop = true
                        )
                    } else if (cam.phase != NoteCam.Phase.Busy) {
                        // The preview is left out while Busy, so onRelease detaches the camera
                        // surface during that phase.
                        AndroidView(
                            factory = { ctx ->
                                PreviewView(ctx).apply {
                                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                                    scaleType = PreviewView.ScaleType.FILL_CENTER
                                    // The surface is attached once, when the view is created, so
                                    // recomposing with the same cam does not reattach it.
                                    cam.preview.setSurfaceProvider(surfaceProvider)
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            // Detach the preview surface once the view is released.
                            onRelease = { cam.preview.setSurfaceProvider(null) }
                        )
                    }
                    // Opening shows the spinner over the live preview, while Busy shows it over a
                    // plain black shape.
                    if (cam.phase == NoteCam.Phase.Busy || cam.phase == NoteCam.Phase.Opening) {
                        Box(Modifier.align(Alignment.Center)) {
                            Spinner(Color.White, size = 34.dp)
                        }
                    }
                }
                Spacer(Modifier.weight(1f))

                // ── Shape picker: a frosted, horizontally scrolling pill ──
                Row(
                    Modifier.padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Front/back camera switch, shown while recording.
                    if (recording) {
                        // Flipping is offered only while live. The content description names the
                        // camera it will switch to, based on cam.front.
                        Box(
                            Modifier.size(46.dp).frosted(CircleShape)
                                .press(scale = 0.85f, onClick = { cam.flip() }),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Ic.flipCam,
                                if (cam.front) "Switch to the back camera" else "Switch to the front camera",
                                Modifier.size(22.dp), tint = t.text
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    Row(
                        Modifier.weight(1f, fill = false).frosted(shape = RoundedCornerShape(50)).horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                    // Picking a shape writes it straight into the cam. rememberMorph then eases to
                    // the new outline, and the device gives a tick buzz.
                    NoteShapes.keys.forEach { s ->
                        ShapeIcon(s, cam.shape == s) { cam.shape = s; Sfx.buzz(Sfx.H.Tick) }
                    }
                }
                } // Row (front/back switch + shape pill)

                Spacer(Modifier.height(12.dp))

                // ── Tray: timer, cancel/delete, send ─────────────────────
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 10.dp)
                        .frosted(shape = RoundedCornerShape(32.dp)).padding(start = 18.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Timer in its own fixed-width slot.
                    Row(Modifier.width(92.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The dot blinks only while recording and turns muted in review. The label
                        // beside it shows minutes, seconds and tenths: 75.3 secs reads "1:15.3".
                        Box(
                            Modifier.size(10.dp).graphicsLayer { alpha = if (recording) recAlpha else 1f }
                                .clip(CircleShape).background(if (reviewing) t.muted else t.danger)
                        )
                        Spacer(Modifier.width(8.dp))
                        // Minutes, seconds and tenths of a second.
                        Text(
                            "%d:%02d.%d".format(
                                (cam.secs / 60).toInt(), (cam.secs % 60).toInt(),
                                ((cam.secs * 10) % 10).toInt()
                            ),
                            color = t.text, style = T.bodyB
                        )
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // While recording unlocked, the middle slot hints at locking instead of
                        // offering cancel. After locking, or in review, it offers CANCEL or
                        // DELETE.
                        if (recording && !cam.locked) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Ic.lock, null, Modifier.size(14.dp), tint = t.muted)
                                Spacer(Modifier.width(6.dp))
                                Text("Slide up to lock", color = t.muted, style = T.small)
                            }
                        } else {
                            // In review the button discards the recorded clip. Otherwise it
                            // cancels the recording.
                            Text(
                                if (reviewing) "DELETE" else "CANCEL",
                                color = t.accent,
                                style = T.bodyB.copy(fontWeight = FontWeight(800)),
                                modifier = Modifier.clip(RoundedCornerShape(50)).press(onClick = { if (reviewing) cam.discard() else cam.cancel() }).padding(horizontal = 16.dp, vertical = 10.dp)
                            )
                        }
                    }
                    // This pulsing record button has no click handler. Sending happens only
                    // through the button below, once the recording is locked or in review.
                    if (recording && !cam.locked) {
                        // While recording unlocked: a pulsing solid red record button.
                        Box(
                            Modifier.size(56.dp).graphicsLayer { scaleX = breathe; scaleY = breathe }
                                .clip(CircleShape).background(t.danger),
                            contentAlignment = Alignment.Center
                        ) { Icon(Ic.videoNote, null, Modifier.size(24.dp), tint = Color.White) }
                    } else {
                        // If recording, the recording is stopped and sent via stopAndSend. If
                        // reviewing, the clip is sent. In any other phase a press does nothing.
                        Box(
                            Modifier.size(56.dp)
                                .shadow(10.dp, CircleShape)
                                .clip(CircleShape).background(t.accentBrush)
                                .press(scale = 0.85f, onClick = { if (recording) cam.stopAndSend(onSend) else if (reviewing) onSend() })
                                .semantics { contentDescription = "Send video message" },
                            contentAlignment = Alignment.Center
                        ) {
                            // The send icon is replaced by a spinner while the cam is Busy.
                            if (cam.phase == NoteCam.Phase.Busy) Spinner(t.accentInk, size = 24.dp)
                            else Icon(Ic.send, null, Modifier.size(24.dp), tint = t.accentInk)
                        }
                    }
                }
            }
        }
    }
}

/** Eases between two shapes on a spring whenever the key changes; returns the current points. */
@Composable
fun rememberMorph(key: String): FloatArray {
    // The animation starts at 1, and from and to both start as the initial key's points, so the
    // first frame shows that shape unblended.
    val ent = remember { Animatable(1f) }
    val from = remember { mutableStateOf(NoteShapes.points(key)) }
    val to = remember { mutableStateOf(NoteShapes.points(key)) }
    LaunchedEffect(key) {
        val next = NoteShapes.points(key)
        // If the points for the new key equal the current target, no animation is started.
        if (next == to.value) return@LaunchedEffect
        // The new start is the blend at the current fraction. A mid-animation change therefore
        // continues from the outline as it looks now, instead of jumping back to the old shape.
        from.value = NoteShapes.lerp(from.value, to.value, ent.value)
        to.value = next
        // Restarting LaunchedEffect on a key change cancels any spring still running, so only one
        // animation drives the fraction at a time.
        ent.snapTo(0f)
        ent.animateTo(1f, spring(0.62f, 260f))
    }
    // This is read on every recomposition, so callers get fresh points for each animation frame.
    return NoteShapes.lerp(from.value, to.value, ent.value)
}

/** Is this a video note (vs. an ordinary video)? */
fun isVideoNote(m: Message) =
    m.kind == "video" && m.file?.name?.startsWith("vnote") == true
