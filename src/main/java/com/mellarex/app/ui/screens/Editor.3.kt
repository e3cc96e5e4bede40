/*
 * Compose screens for editing a picked image or video before it is sent or passed to a callback.
 * The image editor keeps the working bytes and aspect in state: rotate and crop replace them, and
 * annotations are held as a list of pens drawn over the preview. On Send it writes the bytes back
 * to the picked file and builds a fresh Picked. The video editor probes the clip length off the
 * main thread and keeps a capped trim range, which a debounced preview loop follows. At send time
 * it trims the clip, and in story mode muxes a chosen song into it. Both editors finish by calling
 * target.onDone when it is set, otherwise Nav.send with the caption.
 */
package com.mellarex.app.ui.screens

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Picked
import com.mellarex.app.data.StoryMusic
import com.mellarex.app.data.duration
import com.mellarex.app.repo.Media
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Image editor: a preview on a hero surface + tools (annotate, crop, rotate) + caption, then Send.
 */
@Composable
private fun MediaEditor(picked: Picked, target: EditTarget) {
    val p = p

    // Keyed on picked.bytes, so a different source array resets the working copy that rotate and
    // crop overwrite.
    var bytes by remember(picked.bytes) { mutableStateOf(picked.bytes) }
    var caption by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Rotating inverts this value, so an aspect of 0.75 becomes about 1.333 and flips back after a
    // second turn.
    var aspect by remember { mutableFloatStateOf(1f / Media.EntryAspect) }
    var mode by remember { mutableStateOf<String?>(null) }          // "draw" | "crop" | null
    var brush by remember { mutableStateOf(Color.White) }
    var pens by remember { mutableStateOf<List<DrawPen>>(emptyList()) }
    // Points of the stroke being drawn right now, or null when no stroke is in progress.
    var live by remember { mutableStateOf<List<Offset>?>(null) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            HeroImage(
                bytes,
                imageSize = aspect,
                pens = pens,
                live = live,
                dragging = mode == "draw",
                onPenDelete = { i -> pens = pens.filterIndexed { j, _ -> j != i } },
                modifier = Modifier.fillMaxSize(),
            )

            // close (top-left)
            IconBtn(Ic.close, { Nav.closeOverlay() },
                tint = Color.White, bg = Color.White.copy(alpha = 0.12f),
                modifier = Modifier.align(Alignment.TopStart))

            // tools (top-right)
            Row(
                Modifier.align(Alignment.TopEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping the active tool clears mode, and tapping the other tool switches to it,
                // so draw and crop are never active together.
                IconBtn(Ic.pencil, { mode = if (mode == "draw") null else "draw" },
                    tint = if (mode == "draw") Color.Black else Color.White,
                    bg = if (mode == "draw") Color.White else Color.White.copy(alpha = 0.12f),
                    modifier = Modifier)
                IconBtn(Ic.crop, { mode = if (mode == "crop") null else "crop" },
                    tint = if (mode == "crop") Color.Black else Color.White,
                    bg = if (mode == "crop") Color.White else Color.White.copy(alpha = 0.12f),
                    modifier = Modifier)
                IconBtn(Ic.rotate, {
                    // If rotation returns null, the lambda returns early, so bytes and aspect stay
                    // unchanged and in step with each other.
                    bytes = rotated90(bytes) ?: return@IconBtn
                    aspect = 1f / aspect
                }, tint = Color.White, bg = Color.White.copy(alpha = 0.12f),
                    modifier = Modifier)
            }

            Column(Modifier.align(Alignment.TopCenter)) {
                // stroke colour — only while annotating
                if (mode == "draw") {
                    StrokeBar(brush) { brush = it }
                }

                // cropper — only while cropping
                if (mode == "crop") {
                    // On confirm, keeps the old bytes if decoding yields none, takes the aspect
                    // from the cropped result and resamples the brush. It then clears finished and
                    // live strokes and closes the cropper.
                    CropStrip(bytes = bytes, imageSize = aspect, onCancel = { mode = null }) { url ->
                        bytes = (decode(url).bytes ?: bytes)
                        aspect = Media.aspect(url)
                        brush = sampleBrush(bytes)
                        pens = emptyList(); live = null; mode = null
                    }
                }
            }
        }

        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SendBar(caption, { caption = it }, target.story, sending, target.onDone != null) {
                sending = true
                // Overwrites the picked file so the file on disk matches the edited bytes in
                // fresh, whose width and height are measured after any rotate or crop.
                picked.file.writeBytes(bytes)
                val fresh = Picked(
                    kind = picked.kind, file = picked.file, bytes = bytes,
                    w = Media.width(bytes), h = Media.height(bytes),
                    ms = picked.ms, mime = picked.mime,
                )
                if (target.onDone != null) target.onDone.invoke(fresh, 0.0, 0.0)
                else Nav.send(picked = fresh, caption = caption)
            }
        }
    }
}

/**
 * Video editor: full-bleed playback with a trim window. The chosen window is
 * the clip that gets sent (Trim at send time). Story mode caps at 30 s and can
 * overlay a music bed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VideoEditor(picked: Picked, target: EditTarget) {
    val p = p

    // Starts at 1 second and becomes the probed length in seconds, computed on the IO dispatcher;
    // it probes again if picked changes.
    val len = produceState(1f, picked) { value = withContext(Dispatchers.IO) { probeLength(picked) } }
    // Story mode caps the window at 30 s. For a 45 s clip, maxLen is 30 in story mode and 45
    // otherwise.
    val maxLen = if (target.story) 30f else len.value
    // Built from the placeholder length of 1, so the first window is 0..1 until the real length
    // arrives.
    var trim by remember { mutableStateOf(0f..minOf(maxLen, len.value)) }
    var lenKnown by remember { mutableStateOf(false) }
    // Reruns whenever the length changes. It skips the initial placeholder of 1, then resets the
    // window: a 90 s clip gets 0..60 outside story mode and 0..30 in it. If probing fails, the
    // length stays 1, this never fires and the window stays 0..1.
    LaunchedEffect(len.value) {
        if (len.value > 1f || lenKnown) {
            trim = 0f..minOf(if (target.story) 30f else 60f, len.value)
            lenKnown = true
        }
    }
    var caption by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var music by remember { mutableStateOf<StoryMusic?>(null) }
    var showPicker by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            IconBtn(Ic.close, { Nav.overlay.value = null },
                tint = Color.White, bg = Color.White.copy(alpha = 0.12f),
                contentDescription = "Close")
            Spacer(Modifier.weight(1f))
            if (target.story) {
                IconBtn(
                    Ic.music, { showPicker = true },
                    tint = if (music == null) Color.White else Color.Black,
                    bg = if (music == null) Color.White.copy(alpha = 0.12f) else Color.White,
                    contentDescription = "Add music",
                )
            }
        }

        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The preview loop follows the trim range 350 ms behind the slider.
            var previewTrim by remember { mutableStateOf(trim) }
            // Each new trim value cancels the pending effect, so the preview only moves once the
            // slider has rested for 350 ms.
            LaunchedEffect(trim) { delay(350); previewTrim = trim }
            Video(
                url = Uri.fromFile(picked.file).toString(),
                modifier = Modifier.fillMaxSize(),
                loopFrom = previewTrim.start.toDouble(),
                loopTo = previewTrim.endInclusive.toDouble(),
                muted = true,
                overlayMusic = music != null,
            )
        }

        Column(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                .padding(horizontal = 16.dp),
        ) {
            // Shows start, end and window length; a 5 s to 20 s window shows the two times
            // followed by a 15 s length.
            Text(
                "${duration(trim.start.toDouble())} – ${
                    duration(trim.endInclusive.toDouble())
                }  ·  ${duration((trim.endInclusive - trim.start).toDouble())}${if (target.story) "  (up to 30 s)" else ""}",
                color = Color.White, style = T.small,
            )
            RangeSlider(
                value = trim,
                onValueChange = { r ->
                    val start = r.start.coerceIn(0f, (maxLen - 1f).coerceAtLeast(0f))
                    val end = r.endInclusive.coerceIn(start + 1f, maxLen)
                    trim = start..end
                },
                valueRange = 0f..len.value,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White, activeTrackColor = p.accent,
                    inactiveTrackColor = Color.White.copy(alpha = 0.3f),
                ),
            )
        }

        if (target.story) {
            StoryMusicBar(
                music, sendDuration = (trim.endInclusive - trim.start).toDouble(),
                showPicker = showPicker, onTogglePicker = { showPicker = it },
                onPick = { music = it },
            )
        }

        SendBar(caption, { caption = it }, target.story, sending, target.onDone != null) {
            sending = true
            // Converts seconds to truncated milliseconds, so 12.3456 s becomes 12345.
            val startMs = (trim.start * 1000).toLong()
            val endMs = (trim.endInclusive * 1000).toLong()
            val allBytes = picked.file.readBytes()
            // A song counts only when one is chosen and its bytes are non-empty.
            val songBytes = music?.takeIf { it.bytes.isNotEmpty() }?.bytes
            if (target.story && songBytes != null) {
                // Bake the song in: heavy sync work off the main thread, then send.
                CoroutineScope(Dispatchers.Default).launch {
                    val merged = Media.muxKeepingVideo(allBytes, songBytes, startMs, endMs)
                        ?: Media.trim(allBytes, startMs, endMs)
                        ?: MediaCore.trim(picked.file, startMs, endMs)?.let { it.readBytes() }
                        ?: allBytes
                    // Keeps the source mime and ms rather than whatever the decode reports.
                    val fresh = decode(merged).copy(mime = picked.mime, ms = picked.ms)
                    withContext(Dispatchers.Main) {
                        if (target.onDone != null) target.onDone.invoke(fresh, 0.0, 0.0)
                        else Nav.send(picked = fresh, caption = caption)
                    }
                }
                // Stops here so the synchronous path below does not send a second time.
                return@SendBar
            }
            val url = when {
                // A window covering the whole clip, such as 0..45 on a 45 s clip, skips trimming
                // entirely; otherwise MediaCore.trim is used when Media.trim returns null.
                startMs <= 0L && endMs >= (len.value * 1000).toLong() -> null // untouched whole clip
                else -> Media.trim(allBytes, startMs, endMs)
                    ?: MediaCore.trim(picked.file, startMs, endMs)
            }
            // Sends the original picked unchanged when no trimmed url exists, whether the clip was
            // untouched or both trims failed.
            val fresh = url?.let { decode(it).copy(mime = picked.mime, ms = picked.ms) } ?: picked
            if (target.onDone != null) target.onDone.invoke(fresh, 0.0, 0.0)
            else Nav.send(picked = fresh, caption = caption)
        }
    }
}

/** Cheap length probe via MediaMetadataRetriever; 1 s fallback if it fails. */
private fun probeLength(picked: Picked): Float {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(picked.file.absolutePath)
        // The duration metadata is a millisecond string, so "45200" becomes 45.2 seconds; missing
        // or unparsable values give the 1 s fallback.
        val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toFloatOrNull()
        if (ms != null) ms / 1000f else 1f
    } catch (e: Exception) {
        // Any failure also returns 1, which the video editor's effect treats as a length it does
        // not yet know.
        1f
    } finally {
        // Releases the retriever on the success path and the failure path alike.
        retriever.release()
    }
}
