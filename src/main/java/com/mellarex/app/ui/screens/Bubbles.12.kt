package com.mellarex.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

@Composable
private fun LinkCard(url: String, tint: Color, highlighted: Boolean) {
    val previews by Repo.previews.collectAsState()
    // Keyed on url, so recomposition does not refetch, and a new url starts its own fetch while
    // the old one's effect is cancelled.
    LaunchedEffect(url) { Repo.preview(url) }
    val preview = previews[url] ?: return       // nothing until a preview is fetched
    val context = LocalContext.current
    // The tap is wrapped in runCatching, so a link no installed app can open is ignored rather
    // than crashing; startActivity throws when nothing handles the intent.
    Column(
        Modifier.padding(top = 8.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tint.copy(alpha = 0.08f))
            .press(scale = 0.98f) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    ) {
        // Thumbnail, cover-cropped into a 1.91:1 frame. Skipped in low-data mode or after a failed load.
        val imgFailed = remember(preview.image) { mutableStateOf(false) }
        if (preview.image.isNotEmpty() && !Repo.lowData() && !imgFailed.value) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(preview.image)
                    .addHeader("User-Agent", "Veep/1.0 (link preview; Android)")
                    .crossfade(200).build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.91f),
                onError = { imgFailed.value = true }
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            // The accent bar has a fixed height rather than a measured one. It is taller only when
            // the description row is shown.
            Box(Modifier.width(3.dp).height(if (preview.description.isNotEmpty()) 62.dp else 44.dp)
                .background(if (highlighted) tint.copy(alpha = 0.6f) else p.accent))
            Column(Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
                if (preview.site.isNotEmpty()) Text(preview.site, color = tint.copy(alpha = 0.7f), maxLines = 1, style = T.tiny)
                if (preview.title.isNotEmpty()) Text(preview.title, color = tint,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, style = T.small.copy(fontWeight = FontWeight(800)))
                if (preview.description.isNotEmpty()) Text(preview.description, color = tint.copy(alpha = 0.8f),
                    maxLines = 2, overflow = TextOverflow.Ellipsis, style = T.tiny.copy(fontWeight = FontWeight(500)))
            }
        }
    }
}

/** Lists who reacted to a message with which emoji. */
@Composable
fun ReactionsSheet(m: Message, onDismiss: () -> Unit) {
    val p = p
    val users by Repo.users.collectAsState()
    val me by Repo.me.collectAsState()
    // Flatten to (user, emoji) pairs, newest first; reactions without a timestamp sort last, in map order.
    val rows = m.reactions
        .flatMap { (emo, us) -> us.map { it to emo } }
        .sortedByDescending { m.reactedAt[it.first]?.let(::ts) ?: 0L }
    // Counts rows, so one user with two emoji counts twice.
    Sheet(onDismiss, title = if (rows.size == 1) "1 reaction" else "${rows.size} reactions") {
        rows.forEach { (user, emoji) ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .press {
                        onDismiss()
                        // The sheet is dismissed before the destination is set. Tapping your own
                        // row sets "__note" rather than your own name.
                        AppState.pendingDMDest = if (user == me) "__note" else user
                    }
                    .padding(vertical = 10.dp, horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                EmojiImg(emoji, 26)
                Spacer(Modifier.width(12.dp))
                Text(
                    if (user.lowercase() == Api.NEWSBOT) "a news recap"
                    else if (user == me) "you" else "@$user",
                    color = p.text, style = T.callout
                )
            }
        }
    }
}
