package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.duration
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.LocalPalette
import com.mellarex.app.ui.p
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThumbImage
import java.io.File

/**
 * Surface bubbles are two nested discs: an outer disc tinted with the sender's colour and the
 * solid inner disc holding the text.
 */
@Composable
internal fun TextBubble(
    m: Message,
    own: Boolean,
    accent: Color,
    party: Party?,
    me: Me?,
) {
    val p = LocalPalette.current
    val txtMsg = m.text
    Column(horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
        // Nested discs: the outer wears the sender's colour as a sheen, the solid inner disc
        // holds the text.
        Row(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(accent.copy(alpha = if (!p.dark) 0.18f else 0.26f))
                .padding(5.dp),
        ) {
            // The bottom corner on the sender's side is cut to 4.dp, giving the bubble its tail.
            Box(
                Modifier
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp, topEnd = 16.dp,
                            bottomStart = if (own) 16.dp else 4.dp,
                            bottomEnd = if (own) 4.dp else 16.dp,
                        ),
                    )
                    .background(if (own) p.card2 else p.card)
                    .border(1.dp, p.line, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                // Links are marked over text already coloured with p.text and take p.accent.
                val s = linkify(
                    buildAnnotatedString { withStyle(SpanStyle(color = p.text)) { append(txtMsg) } },
                    p.accent,
                )
                val body = s
                SelectionContainer {
                    Text(body, style = T.body.copy(fontSize = 17.sp))
                }
            }
        }
        BubbleMeta(m, party, me, own)
        // The quoted reply sits below the meta row, in a frame with no attachments.
        m.reply?.let { r ->
            BubbleFrame(emptyList(), own, Modifier, emptyMap(), party) {
                Text(
                    r.text, color = p.muted, style = T.tiny,
                    modifier = Modifier.padding(start = 6.dp, bottom = 2.dp),
                )
            }
        }
    }
}

/**
 * A video note: a disc cut by the note's outline, with a play badge or the playback on top,
 * the duration and the time.
 */
@Composable
private fun NoteContent(m: Message, own: Boolean) {
    val p = p
    val file = m.file ?: return
    // Prefetch the note into the media cache unless it is already local or low-data mode is on.
    LaunchedEffect(file.id) {
        // Keyed on file.id, so the prefetch runs once per file. The check looks only at the path
        // string, not at whether that file still exists.
        if (file.local.isEmpty() && !Repo.lowData())
            com.mellarex.app.data.MediaCache.prefetch(
                Repo.app, com.mellarex.app.data.Api.fileUrl(file.id),
                700_000L,
            )
    }
    // Null when the note has no local path or the path no longer points to an existing file; the
    // playback source and the cached still both fall back on this.
    val localVideo = file.local.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.exists() }
    // The outline comes from the note's shape, looked up by file name.
    val ringLayers = remember(file.name) { NoteShapes.points(NoteShapes.of(file.name)) }
    // Rebuilt only when the ring points change, which follows a change of file name.
    val shape = remember(ringLayers) { NoteOutline(ringLayers) }
    // Outline tint: the accent for own notes, otherwise a faint tint of the text colour on light
    // palettes or of white on dark ones.
    val light = when {
        own -> p.accent.copy(alpha = 0.55f)
        !p.dark -> p.text.copy(alpha = 0.16f)
        else -> Color.White.copy(alpha = 0.22f)
    }

    Box(
        Modifier
            .size(220.dp)
            .clip(shape)                                          // the disc cut from the canvas
            .background(p.card2)
            .border(1.5.dp, light, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // A thumbnail if there is one, else the local file once it is cached.
        if (file.thumb.isNotEmpty()) ThumbImage(file.thumb, Modifier.fillMaxSize())
        else localVideo?.let {
            AsyncImage(it, contentDescription = null,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Drawn over the thumbnail or cached frame; the last argument is true only once the note
        // is no longer pending.
        VideoStill(file, Modifier.fillMaxSize(), !m.pending)

        // The note plays in place only when its id is the one held in Inline.playing and its
        // upload has finished, so a pending note never starts playback.
        if (Inline.playing.value == m.id && !m.pending) {
            // The note plays right on the disc; closing it clears the playing id.
            NotePlayback(
                localVideo?.let { Uri.fromFile(it).toString() }
                    ?: com.mellarex.app.data.Api.fileUrl(file.id),
                ringLayers,
                Modifier.fillMaxSize(),
                { Inline.playing.value = null },
            )
        } else {
            // The play badge is hidden while the note is still pending.
            if (!m.pending) {
                Box(
                    Modifier.align(Alignment.Center).size(54.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.playFill, "Play video message", Modifier.size(26.dp), tint = Color.White)
                }
            }
            // A zero duration hides the label.
            if (m.duration > 0) {
                Text(
                    duration(m.duration),
                    Modifier.align(Alignment.BottomStart).padding(start = 34.dp, bottom = 30.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White, style = T.tiny,
                )
            }
        }
        // The spinner shows only while an upload is in flight; a failed pending note shows neither
        // the spinner nor the play badge.
        if (m.pending && !m.failed) {
            Box(
                Modifier.align(Alignment.Center).size(52.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) { Spinner(Color.White, 30.dp) }
        }
        // Time in the bottom-right corner.
        Row(
            Modifier.align(Alignment.BottomEnd)
                .padding(bottom = 30.dp, end = 30.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.42f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val s = clock(ts(m.createdAt))
            Text(
                s,
                color = Color.White, style = T.tiny,
            )
            // Delivery ticks for an own direct message that isn't read yet.
            if (own && !m.group && m.to != Repo.myId && m.readAt == null) {
                Spacer(Modifier.width(2.dp))
                Box(Modifier.size(15.dp)) { Ticks(m, Color.White) }
            }
        }
    }
}
