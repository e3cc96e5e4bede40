package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mellarex.app.data.Api
import com.mellarex.app.data.MediaCache
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.bytes
import com.mellarex.app.data.clock
import com.mellarex.app.data.duration
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThumbImage
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.p
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.press
import java.io.File

@Composable
private fun MediaContent(
    m: Message,
    mine: Boolean,
    tag: Pair<String, String?>? = null,
    hue: Int = 0,
    corners: List<Dp> = List(4) { 22.dp },
    squared: Boolean = true,
) {
    val pal = p
    // Without an attached file the bubble draws nothing at all.
    val f = m.file ?: return

    // Video notes are circular — handled by the dedicated bubble.
    if (m.isVideoNote()) {
        // The early return skips the rectangular layout and the prefetch effect below for video
        // notes.
        NoteContent(m, mine); return
    }

    // Prefetch the start of a video that isn't stored locally, unless on low data.
    LaunchedEffect(f.id) {
        // This is keyed on the file id, so it runs once per file rather than on every
        // recomposition. Images, local copies and low-data mode never prefetch.
        if (m.kind == "video" && f.local.isEmpty() && !Repo.lowData())
            MediaCache.prefetch(Repo.app, Api.fileUrl(f.id), 700_000L)
    }
    // Match the bubble to the media's real shape (reserves the right space first).
    val ratio = if (f.w > 0 && f.h > 0) (f.w.toFloat() / f.h).coerceIn(0.6f, 1.8f) else 1f

    // Never download an image you didn't ask for on a limited connection.
    var load by remember(f.id) { mutableStateOf(!Repo.lowData()) }
    // Local copy, if it still exists.
    val file = f.local.takeIf { it.isNotEmpty() && File(it).exists() }?.let { File(it) }

    // Bare means there is no caption and no reply. Only then does the media get a border and all
    // four rounded corners.
    val bare = m.text.isBlank() && m.replyTo == null
    // Rounded on all sides when standalone, squared toward the grouped side.
    val shape = when {
        // The corners list must hold at least four entries, in top-start, top-end, bottom-end,
        // bottom-start order.
        bare -> RoundedCornerShape(corners[0], corners[1], corners[2], corners[3])
        // The bottom corners are squared because a caption or reply shares the bubble.
        squared -> RoundedCornerShape(corners[0], corners[1], 0.dp, 0.dp)
        else -> RoundedCornerShape(0.dp)
    }
    // A brighter line on your own (accent) bubble so it still reads against it.
    val edge = when {
        mine -> pal.accent
        pal.dark -> Color.White.copy(0.22f)
        else -> pal.text.copy(0.16f)
    }
    // Height follows from the fixed 260dp width divided by the clamped ratio. For example,
    // 1920x1080 gives 1.78 and about 146dp tall, and 4000x1000 clamps to 1.8 and about 144dp. A
    // missing size gives a 260dp square.
    Box(
        Modifier
            .width(260.dp).aspectRatio(ratio)
            .clip(shape)
            .background(pal.card2)
            .then(if (bare) Modifier.border(1.5.dp, if (mine) pal.accent.copy(0.55f) else edge, shape) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Thumbnail preview
        if (f.thumb.isNotEmpty()) ThumbImage(f.thumb, Modifier.fillMaxSize())

        // Still frame for a video that isn't playing inline.
        if (m.kind == "video" && Inline.playing.value != m.id) {
            VideoStill(f, Modifier.fillMaxSize(), !m.pending)
        }
        if (m.kind == "image") {
            // A surviving local copy is always preferred, even in low-data mode, so no network is
            // used.
            if (file != null) AsyncImage(file, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else if (load && !m.pending)
                // Remote loading waits for both the user's opt-in and a finished upload.
                AsyncImage(Api.fileUrl(f.id), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else if (!m.pending)
                // Size-aware affordance so a user knows what tapping downloads.
                Box(Modifier.align(Alignment.Center).clip(RoundedCornerShape(50)).background(Color.Black.copy(0.45f))
                    .press { load = true }.padding(horizontal = 14.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Ic.download, null, Modifier.size(16.dp), tint = Color.White)
                        Text("  ${bytes(f.size)}", color = Color.White, style = T.small)
                    }
                }
        } else {
            // Video: plays inline when it is the one currently playing.
            if (Inline.playing.value == m.id && !m.pending) {
                // The still stays underneath so something shows while the player starts.
                VideoStill(f, Modifier.fillMaxSize())
                // Local file if present, else the server URL.
                val src = if (file == null) Api.fileUrl(f.id) else Uri.fromFile(file).toString()
                // The callback clears inline playback before opening the full viewer, so this
                // bubble falls back to its still.
                InlineVideo(src, f.start, f.end, Modifier.fillMaxSize(), { Inline.playing.value = null; Nav.viewMedia(m) })
            } else {
                // The local file is decoded only as a fallback when there is no thumbnail.
                if (file != null && f.thumb.isEmpty())
                    AsyncImage(file, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.align(Alignment.Center).size(54.dp).clip(CircleShape).background(Color.Black.copy(0.45f)), contentAlignment = Alignment.Center) {
                    Icon(Ic.playFill, null, Modifier.size(26.dp), tint = Color.White)
                }
                // A zero or negative duration hides the badge.
                if (m.duration > 0) Text(duration(m.duration), color = Color.White, style = T.tiny, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(0.45f)).padding(horizontal = 6.dp, vertical = 2.dp))
            }
        }

        // Tag overlay: first label tinted by hue, optional second label
        if (tag != null) {
            Row(
                Modifier.align(Alignment.TopStart).padding(8.dp)
                    .clip(RoundedCornerShape(50)).background(Color.Black.copy(0.42f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tag.first, color = hueColor(hue, true, 0.7f, 0.78f), maxLines = 1,
                    style = T.tiny.copy(fontSize = 12.sp, fontWeight = FontWeight(800)),
                )
                tag.second?.let { Text("  ·  $it", color = Color.White.copy(0.8f), style = T.tiny.copy(fontSize = 11.sp)) }
            }
        }

        // Upload progress overlay while sending; failed media shows none.
        if (m.pending && !m.failed) {
            // Failed uploads show no spinner, which leaves the media uncovered.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(52.dp).clip(CircleShape).background(Color.Black.copy(0.45f)), contentAlignment = Alignment.Center) {
                    Spinner(Color.White, 30.dp)
                }
                // A negative prep value hides the percentage, and only the spinner remains.
                if (m.prep >= 0) Text("Preparing ${m.prep}%", color = Color.White, style = T.tiny,
                    modifier = Modifier.padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(0.45f)).padding(horizontal = 8.dp, vertical = 3.dp))
            }
        }

        // time + ticks
        if (m.text.isBlank()) {
            // With a caption this overlay is omitted, even when a reply makes the bubble non-bare.
            Row(Modifier.align(Alignment.BottomEnd).padding(8.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(0.42f)).padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(clock(ts(m.createdAt)), color = Color.White, style = T.tiny)
                // Ticks appear only on your own one-to-one messages to someone else that are not
                // yet read.
                if (mine && !m.group && m.to != Repo.myId && m.readAt == null) {
                    Spacer(Modifier.width(2.dp))
                    Box(Modifier.size(15.dp)) { Ticks(m, Color.White) }
                }
            }
        }
    }
}
