package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.clock
import com.mellarex.app.data.ts
import com.mellarex.app.ui.AnimatedEmoji
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.p
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.press
import kotlin.text.Regex

private val EMAIL_RE = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
/**
 * The lookarounds reject a match touching a word character or '/', so digits inside words or paths
 * are skipped. The match is 9 to 17 characters of digits, spaces or hyphens, with an optional '+',
 * e.g. "+1 555 123 4567".
 */
private val PHONE_RE = Regex("(?<![\\w/])\\+?\\d[\\d \\-]{7,15}\\d(?![\\w/])")

@Composable
fun AlbumBubble(
    ms: List<Message>,
    group: Group?,
    grouped: Boolean,
    showAvatar: Boolean,
    seenId: String?,
    seenFaces: (String) -> List<User> = { emptyList() },
    onReply: (Message) -> Unit,
    onMenu: (Message) -> Unit,
    onPlaced: (Message, LayoutCoordinates) -> Unit,
    modifier: Modifier = Modifier,
    onSecondAct: (Message) -> Unit = {},
) {
    val p = p
    // ms must not be empty: first() and last() throw on an empty list.
    val first = ms.first()
    val last = ms.last()
    val mine = first.from == Repo.myId
    val users by Repo.users.collectAsState()
    val user = users[first.from]
    // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart. The 7dp corner points to
    // the sender's side and always sits at the bottom. The top corner on that side is also 7dp
    // unless grouped.
    val shape = if (mine) RoundedCornerShape(22.dp, if (grouped) 22.dp else 7.dp, 7.dp, 22.dp)
    else RoundedCornerShape(if (grouped) 22.dp else 7.dp, 22.dp, 22.dp, 7.dp)
    val border = when { mine -> p.accent.copy(alpha = 0.55f); !p.dark -> p.text.copy(alpha = 0.16f); else -> Color.White.copy(alpha = 0.22f) }
    val ctl = remember { SwipeCtl() }
    val ctx = LocalContext.current
    // Swipe actions act on the last message of the album.
    val swipeActs = ctx.swipeActs(ms, { onReply(last) }, { onSecondAct(last) })
    Row(
        swipeArea(
            modifier.fillMaxWidth().padding(top = if (grouped) 6.dp else 1.5.dp),
            ctl, !last.pending, { onReply(last) }, swipeActs,
        ),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The 36dp box is kept even when the avatar is hidden, so every bubble from others in a
        // group lines up.
        if (group != null && !mine) {
            Box(Modifier.width(36.dp)) {
                if (showAvatar) UserAvatar(user, size = 30.dp, modifier = Modifier.press(onClick = { Nav.push(Route.Profile(first.from)) }))
            }
        }
        Column(
            Modifier.widthIn(max = 300.dp).weight(1f, fill = false),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            Column(
                Modifier.width(264.dp)
                    .swipeShow(ctl, if (!last.pending) swipeActs else emptyList())
                    .clip(shape)
                    .background(if (first.text.isBlank()) SolidColor(p.card2) else if (mine) p.outBrush else SolidColor(p.bubbleIn))
                    .border(1.5.dp, border, shape),
            ) {
                var placed = 0
                // albumRows gives the tile count of each row. placed is the offset of the row's
                // first message in ms, so the row sizes must add up to at most ms.size or subList
                // throws.
                albumRows(ms.size).forEachIndexed { i, n ->
                    Row(
                        Modifier.fillMaxWidth().padding(top = if (i > 0) 2.dp else 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        ms.subList(placed, placed + n).forEach { m ->
                            Box(
                                Modifier.weight(1f).aspectRatio(if (n == 1) 1.7f else 1f).background(p.card2)
                                    .onGloballyPositioned { onPlaced(m, it) }
                                    .doubleTapHeart(m, {
                                        // A pending tile does not open the viewer. The inline
                                        // player state is cleared before the viewer opens.
                                        if (!m.pending) {
                                            Inline.playing.value = null
                                            Nav.viewMedia(m)
                                        }
                                    }, { onMenu(m) }),
                            ) {
                                AlbumTile(m)
                                // Sender name over the first tile of a grouped album in a group chat
                                if (m === first && group != null && !mine && grouped) {
                                    Text(
                                        user?.name ?: "…",
                                        Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(50))
                                            .background(Color.Black.copy(alpha = 0.42f))
                                            .padding(horizontal = 9.dp, vertical = 3.dp),
                                        color = hueColor(user?.hue ?: 0, true, 0.7f, 0.78f),
                                        maxLines = 1,
                                        style = T.tiny.copy(fontSize = 12.sp, fontWeight = FontWeight(800)),
                                    )
                                }
                                // Most used reaction with the total reaction count
                                m.reactions.entries.maxByOrNull { it.value.size }?.let { top ->
                                    Row(
                                        Modifier.align(Alignment.BottomStart).padding(5.dp).clip(RoundedCornerShape(50))
                                            .background(Color.Black.copy(alpha = 0.45f))
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        AnimatedEmoji(top.key, 16.dp)
                                        // The badge shows the emoji with the most reactors, but
                                        // the count covers every emoji. It is shown only when the
                                        // total is above 1.
                                        var total = 0
                                        for (list in m.reactions.values) total += list.size
                                        if (total > 1) Text(" $total", color = Color.White, style = T.tiny)
                                    }
                                }
                                // Time overlay on the last tile when the album has no caption
                                if (m === last && first.text.isBlank()) {
                                    Row(
                                        Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(10.dp))
                                            .background(Color.Black.copy(alpha = 0.42f))
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(clock(ts(m.createdAt)), color = Color.White, style = T.tiny)
                                        // Ticks appear only on the overlay, and only for your own
                                        // direct message to someone else that is still unread.
                                        if (mine && !m.group && m.to != Repo.myId && m.readAt == null) {
                                            Spacer(Modifier.width(2.dp))
                                            Box(Modifier.size(15.dp)) { Ticks(m, Color.White) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Advance only after the row is built, so the next row starts after this row's
                    // tiles.
                    placed += n
                }
                // The caption is taken from the first message alone. Any text on later messages is
                // not shown.
                if (!first.text.isBlank()) {
                    Column(Modifier.padding(start = 14.dp, top = 7.dp, end = 12.dp, bottom = 7.dp)) {
                        val ink = if (mine) p.bubbleOutInk else p.text
                        Text(first.text, color = ink, style = T.body)
                        Text(
                            clock(ts(last.createdAt)),
                            Modifier.align(Alignment.End),
                            color = ink.copy(alpha = 0.66f),
                            style = T.tiny.copy(fontWeight = FontWeight(600)),
                        )
                    }
                }
            }
            // Seen faces are shown only for your own messages or in groups, and only when seenId
            // matches a message in this album.
            if ((mine || group != null) && seenId != null) {
                ms.firstOrNull { it.id == seenId }?.let { SeenFaces(it, group, seenFaces(it.id)) }
            }
        }
    }
}
