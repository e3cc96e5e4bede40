package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mellarex.app.data.Api
import com.mellarex.app.data.ReplyRef
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.p
import com.mellarex.app.ui.T
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.press
import com.mellarex.app.ui.ThumbImage

// Quoted reply: an accent bar, an optional thumbnail, the sender's name and a preview text.
@Composable
private fun ReplyQuote(ref: ReplyRef, own: Boolean, users: Map<String, User>, plainText: String?, onClick: () -> Unit) {
    val p = p
    val u = users[ref.from]
    // The sender's hue, or the accent ink on your own bubbles.
    val accent = if (own) p.accentInk else hueColor(u?.hue ?: 0, p.dark, 0.6f, if (p.dark) 0.65f else 0.45f)
    Row(
        Modifier
            .padding(start = 8.dp, top = 8.dp, end = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.14f))
            .press(scale = 0.97f) { onClick() }
            .padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Accent rule.
        Box(Modifier.width(3.5.dp).height(42.dp).background(accent))

        // File of the quoted image or video, looked up among the loaded messages.
        val origFile = remember(ref.id) {
            // Remembered per ref.id only, so a message that loads later isn't picked up until the
            // id changes. The scan covers every loaded list and gives null when the quoted message
            // isn't among them.
            if (ref.kind == "image" || ref.kind == "video") {
                Repo.msgs.value.values.asSequence().flatten()
                    .firstOrNull { it.id == ref.id }?.file
            } else null
        }
        // ref.pic wins. Otherwise an image uses its own file id and a video its poster, and the
        // result is empty when neither is known.
        val pic = ref.pic.ifEmpty {
            origFile?.let { if (ref.kind == "image") it.id else it.poster } ?: ""
        }
        if (ref.thumb.isNotEmpty() || pic.isNotEmpty() || origFile != null) {
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(36.dp)
                    .clip(RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                if (ref.thumb.isNotEmpty()) ThumbImage(ref.thumb, Modifier.fillMaxSize())
                // The full image is layered over the thumbnail. In low-data mode it is skipped and
                // only the thumbnail stays.
                if (pic.isNotEmpty() && !Repo.lowData()) {
                    AsyncImage(
                        model = Api.fileUrl(pic),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else if (ref.kind == "video" && origFile != null) {
                    // This runs only when no picture is loaded, so a video without a poster, or
                    // any video in low-data mode, still gets a frame.
                    VideoStill(origFile, Modifier.fillMaxSize())
                }
            }
        }

        Column(
            Modifier
                .padding(start = 8.dp, top = 5.dp, bottom = 5.dp)
        ) {
            Text(
                when {
                    // Your own quotes read "You" even if your user entry is missing.
                    ref.from == Repo.myId -> "You"
                    u != null -> u.name ?: "…"
                    else -> "…"
                },
                color = accent, maxLines = 1,
                style = T.small.copy(fontWeight = FontWeight.ExtraBold)
            )
            // For an encrypted quote the decrypted text, when there is one, is shown.
            val sub = when {
                // Encryption is checked before kind, so an encrypted quote never shows a kind
                // label. A null plainText falls back to the placeholder.
                ref.enc -> plainText ?: "🔒 Encrypted message"
                ref.kind == "image" -> "📷 " + ref.text.ifBlank { "Photo" }
                ref.kind == "video" -> "🎬 " + ref.text.ifBlank { "Video" }
                ref.kind == "voice" -> "🎤 Voice message"
                ref.kind == "file" -> "📎 File"
                ref.kind == "poll" -> "📊 Poll"
                ref.kind == "story" -> "📸 " + ref.text.ifBlank { "Story" }
                else -> ref.text
            }
            Text(
                sub,
                color = (if (own) p.accentInk else p.text).copy(alpha = 0.80f),
                style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
