/*
 * Chat message bubble pieces for Compose: a voice play toggle, a bubble wrapper that animates in
 * and routes taps, text with highlighted tokens, a link preview card and a pop-in wrapper for
 * reactions. Bubble shares Inline.playing with the rest of the screen: the first tap on a video
 * stores its id there to play it inline, and a media tap clears it before opening the viewer.
 * LinkCard draws nothing until LinkPreviews.get returns a preview for the message text.
 */
package com.mellarex.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p

@Composable
fun VoiceContent(own: Boolean, playing: Boolean, onToggle: () -> Unit) {
    val p = p
    Box(
        Modifier.size(38.dp).clip(RoundedCornerShape(100)).background(if (own) p.card else p.accent).clickable { onToggle() },
        contentAlignment = Alignment.Center,
    ) {
        Crossfade(playing, label = "vplay") { isPlaying ->
            Icon(if (isPlaying) Ic.pause else Ic.playFill, null, Modifier.size(20.dp), tint = p.accentInk)
        }
    }
}

@Composable
fun Bubble(
    m: Message,
    own: Boolean,
    album: List<Message>?,
    media: Boolean,
    hallId: String?,
    video: Boolean,
    onTap: (Message) -> Unit,
    content: @Composable () -> Unit,
) {
    // Keyed on the message id so a reused slot replays the entrance for a new message rather than
    // keeping the old progress.
    val appear = remember(m.id) { Animatable(0f) }
    LaunchedEffect(m.id) { appear.animateTo(1f) }
    var albumTaps by remember(m.id) { mutableIntStateOf(0) }
    Box(
        Modifier.graphicsLayer {
            // As v goes from 0 to 1, scale goes from 0.88 to 1 and the offset from 36 px to 0; at
            // v = 0.5 the scale is 0.94 and the offset is 18 px.
            val v = appear.value
            // Alpha is clamped so it never leaves the 0..1 range, whatever value the animation
            // gives.
            alpha = v.coerceIn(0f, 1f)
            val scale = 0.12f * v + 0.88f
            scaleX = scale
            scaleY = scale
            translationY = (1f - v) * 36f
            // Grow out of the bottom corner on the bubble's own side
            transformOrigin = TransformOrigin(if (own) 1f else 0f, 1f)
        },
    ) {
        if (hallId != null) {
            // Call bubbles skip all message tap handling and pass the join to Perms.forCall as its
            // callback, with video passed to both calls.
            Box(Modifier.clickable { Perms.forCall(video) { GroupCalls.join(hallId, video) } }) { content() }
        } else {
            Box(
                Modifier
                    // Dim messages that are still being sent
                    .graphicsLayer { alpha = if (m.pending && !m.failed) 0.82f else 1f }
                    .clickable {
                        // The order of these branches matters. For a video with media set, the
                        // first tap only starts it inline. The next tap finds its id already in
                        // Inline.playing, so it reaches the media branch, which stops inline play
                        // and opens the viewer.
                        if (album != null) {
                            albumTaps++
                        } else if (m.kind == "video" && !m.pending && !m.deleted && Inline.playing.value != m.id) {
                            Inline.playing.value = m.id
                        } else if (media) {
                            Inline.playing.value = null
                            Nav.viewMedia(m)
                        } else if (m.failed) {
                            onTap(m)
                        } else if (m.kind == "text" && !m.pending) {
                            onTap(m)
                        }
                    },
            ) { content() }
        }
    }
}

@Composable
fun RichText(text: String, color: Color, style: TextStyle, modifier: Modifier = Modifier) {
    val p = p
    // Ranges tagged u = link, m = mention, e = e-mail, p = phone number
    val tokens = remember(text) {
        (UrlRegex.findAll(text).map { it.range to "u" } +
            MentionRegex.findAll(text).map { it.range to "m" } +
            EmailRegex.findAll(text).map { it.range to "e" } +
            PhoneRegex.findAll(text).map { it.range to "p" }).toList()
    }
    Text(
        buildAnnotatedString {
            append(text)
            // IntRange.last is inclusive while addStyle's end is exclusive, so a match over 4..10
            // is styled from 4 to 11.
            tokens.forEach { (range, _) -> addStyle(SpanStyle(color = p.accent), range.first, range.last + 1) }
        },
        modifier = modifier, color = color, style = style,
    )
}

// ── Link preview ────────────────────────────────────────────────────────────
@Composable
fun LinkCard(m: Message, own: Boolean) {
    val p = p
    val ctx = LocalContext.current
    val url = m.text.trim()
    // Keyed on the url so a new link clears the old preview before the new fetch finishes.
    var data by remember(url) { mutableStateOf<LinkPreview?>(null) }
    LaunchedEffect(url) { data = LinkPreviews.get(url) }
    // Returns before any layout while the preview is null, so the card takes no space until the
    // data arrives.
    val d = data ?: return
    Column(
        Modifier.width(240.dp).clip(RoundedCornerShape(18.dp))
            .border(1.dp, if (own) p.accentInk.copy(alpha = 0.15f) else p.line, RoundedCornerShape(18.dp))
            .background(if (own) p.accentInk.copy(alpha = 0.08f) else p.card2)
            .clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(if (d.url.isEmpty()) url else d.url))) } },
    ) {
        // Once the image fails to load, this flag hides it for the rest of this composition
        // instead of leaving an empty 126 dp slot.
        var broken by remember { mutableStateOf(false) }
        if (d.image.isNotEmpty() && !broken)
            AsyncImage(d.image, null, modifier = Modifier.fillMaxWidth().height(126.dp), contentScale = ContentScale.Crop, onError = { broken = true })
        Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp)) {
            // Each of site, title and description is drawn only when it is not empty, so a preview
            // with only a title shows just that line.
            if (d.site.isNotEmpty())
                Text(d.site.uppercase(), color = p.muted, style = T.tiny.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp))
            if (d.title.isNotEmpty())
                Text(d.title, color = if (own) p.accentInk else p.ink, maxLines = 2, overflow = TextOverflow.Ellipsis, style = T.small.copy(fontWeight = FontWeight.SemiBold, lineHeight = 18.sp))
            if (d.desc.isNotEmpty())
                Text(d.desc, color = p.muted, maxLines = 2, overflow = TextOverflow.Ellipsis, style = T.small.copy(lineHeight = 18.sp))
        }
    }
}

@Composable
fun Reactions(content: @Composable () -> Unit) {
    // With motion turned off, the scale starts at 1 and the effect below does nothing, so
    // reactions appear at once.
    val scale = remember { Animatable(if (Settings.motion) 0.4f else 1f) }
    // Runs once when the wrapper enters composition and springs from 0.4 up to full size.
    LaunchedEffect(Unit) { if (Settings.motion) scale.animateTo(1f, spring(stiffness = Spring.StiffnessMediumLow)) }
    Box(Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }) { content() }
}
