package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThumbImage
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press

/** Stacked overlapping avatars of the last few viewers plus a count of the rest;
 *  tap expands. */
@Composable
private fun AnimatedVisibilityScope.seenFacesContent(
    expanded: MutableState<Boolean>,
    seenFaces: List<String>,
    palette: Palette,
    users: State<Map<String, User>>,
) {
    // The first padding sits outside the clip and press, so it adds spacing without enlarging the
    // tap area or the rounded pill.
    Row(
        modifier = Modifier
            .padding(start = 0.dp, top = 3.dp, end = 2.dp, bottom = 0.dp)
            .clip(RoundedCornerShape(50))
            .press(scale = 0.9f) { expanded.value = true }
            .padding(horizontal = 3.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A box sized to the stack itself; only the last three avatars are shown.
        val shown = seenFaces.takeLast(3)
        // Each 18dp avatar is offset 14dp, overlapping the previous one by 4dp; three avatars give
        // 2*14+18 = 46dp.
        Box(Modifier.width(((shown.size - 1) * 14 + 18).dp).height(18.dp)) {
            // Later avatars draw over earlier ones, so the last in the list ends up on top at the
            // right.
            shown.forEachIndexed { i, uid ->
                UserAvatar(users.value[uid], 18.dp,
                    modifier = Modifier.offset(x = (i * 14).dp, y = 0.dp))
            }
        }
        // Counts only the hidden viewers, e.g. 5 faces show three avatars and " +2".
        if (seenFaces.size > shown.size) {
            Text(" +${seenFaces.size - shown.size}", color = palette.muted,
                style = T.tiny.copy(fontWeight = FontWeight.Bold))
        }
    }
}

@Composable
private fun AlbumTile(m: Message) {
    // Without a file reference nothing is drawn, not even the overlay.
    val ref = m.file ?: return
    val local = ref.local.takeIf { it.isNotEmpty() && java.io.File(it).exists() }?.let { java.io.File(it) }
    // The thumbnail is drawn underneath first, so it stays visible while a larger image loads or
    // when none is loaded.
    if (ref.thumb.isNotEmpty()) ThumbImage(ref.thumb, Modifier.fillMaxSize())
    when {
        // A file that exists on disk wins for images; for videos it is used only when there is no
        // thumbnail.
        local != null && (m.kind == "image" || ref.thumb.isEmpty()) ->
            AsyncImage(model = local, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize())
        // The remote image loads only once the message is no longer pending and low-data mode is
        // off.
        m.kind == "image" && !m.pending && !Repo.lowData() ->
            AsyncImage(model = Api.fileUrl(ref.id), contentDescription = null,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        m.kind == "video" -> VideoStill(ref, Modifier.fillMaxSize(), !m.pending)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            // The spinner takes precedence over the play icon; a failed pending video shows the
            // play icon instead.
            m.pending && !m.failed -> Box(
                Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) { Spinner(color = Color.White, size = 22.dp) }
            m.kind == "video" -> Box(
                Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Ic.playFill, null, Modifier.size(20.dp), tint = Color.White) }
        }
    }
}
