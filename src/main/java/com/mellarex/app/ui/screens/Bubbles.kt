/*
 * Draws the rows of a chat: Bubble handles single messages and AlbumBubble handles a run of media
 * messages. Each delegates to the private parts here for call cards, system notes, photos and
 * videos, video notes, voice, files, polls, reply quotes, link previews, reactions and read state.
 * Each composable collects the Repo state flows it needs (users, plain, translated, groupReads,
 * previews, Stills.ready), so a change in one flow recomposes only the pieces that read it.
 * Inline.playing is shared by every media body: only the message whose id it holds plays in place,
 * and opening the viewer or closing a note sets it back to null. Gestures are split between
 * swipeArea, which takes the drag on the row, and swipeShow, which moves the bubble; both share
 * one SwipeCtl per bubble, and doubleTapHeart handles taps and long presses. Sheets (SeenSheet,
 * ReactionsSheet) open from a boolean held by the part that owns them.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import com.mellarex.app.ui.copyText
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCallState
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.Api
import com.mellarex.app.data.CallInfo
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Group
import com.mellarex.app.data.MENTION_RE
import com.mellarex.app.data.MediaCache
import com.mellarex.app.data.Message
import com.mellarex.app.data.Poll
import com.mellarex.app.data.ReplyRef
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Stills
import com.mellarex.app.data.URL_RE
import com.mellarex.app.data.User
import com.mellarex.app.data.bytes
import com.mellarex.app.data.clock
import com.mellarex.app.data.duration
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.AnimatedEmoji
import com.mellarex.app.ui.Emoji
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.LocalPalette
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Overlay
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThumbImage
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import java.io.File
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlin.text.Regex
import kotlinx.coroutines.launch

/**
 * Matches a plain e-mail shape: a local part of letters, digits and ._%+-, an @, then domain
 * characters, a dot and a tail of two or more letters. RichText turns each match into a mailto:
 * link.
 */
private val EMAIL_RE = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
/**
 * A phone match starts and ends with a digit, may start with +, and has 7 to 15 digits, spaces or
 * hyphens in between. "123456789" (1 + 7 + 1) matches, but "12345678" leaves only 6 in the middle
 * and does not. The lookarounds reject runs that touch a word character or a slash, so digits
 * inside words or URL paths stay plain text.
 */
private val PHONE_RE = Regex("(?<![\\w/])\\+?\\d[\\d \\-]{7,15}\\d(?![\\w/])")

/**
 * Shows several media messages as one bubble. Tiles are laid out row by row by albumRows, the
 * caption comes from the first message, and the time comes from the last. ms must hold at least
 * one message, since first() and last() throw on an empty list. Reply, forward and the seen faces
 * act on the last message, while each tile handles its own tap, long press and position report.
 */
@Composable
fun AlbumBubble(
    ms: List<Message>,
    group: Group?,
    grouped: Boolean,
    showAvatar: Boolean,
    seenId: String?,
    seenFaces: (String) -> List<String>? = { null },
    onReply: (Message) -> Unit,
    onMenu: (Message) -> Unit,
    onPlaced: (String, LayoutCoordinates) -> Unit,
    modifier: Modifier = Modifier,
    onSecondAct: (Message) -> Unit = {},
) {
    val p = p
    val first = ms.first()
    val last = ms.last()
    // The whole album is treated as sent by the first message's author: its side, avatar, name and
    // border all follow that sender.
    val mine = first.from == Repo.myId
    val users by Repo.users.collectAsState()
    val user = users[first.from]
    // Corners are given as topStart, topEnd, bottomEnd, bottomStart. The bottom corner on the
    // sender's side is always 7dp. The top corner on that side is 22dp only when grouped is true
    // and tightens to 7dp otherwise, which matches the extra 6dp top padding below.
    val shape = if (mine) RoundedCornerShape(22.dp, if (grouped) 22.dp else 7.dp, 7.dp, 22.dp)
    else RoundedCornerShape(if (grouped) 22.dp else 7.dp, 22.dp, 22.dp, 7.dp)
    // The border colour is chosen in order: accent for my albums, dark text at low alpha on a
    // light theme, white at low alpha on a dark one.
    val border = when { mine -> p.accent.copy(alpha = 0.55f); !p.dark -> p.text.copy(alpha = 0.16f); else -> Color.White.copy(alpha = 0.22f) }
    // One SwipeCtl per album row. swipeArea writes the drag into it and swipeShow reads it to move
    // the bubble and draw the action dot.
    val ctl = remember { SwipeCtl() }
    val ctx = LocalContext.current
    // The swipe actions are built from the list, but reply and forward both target the last
    // message, the same one the seen faces use.
    val swipeActs = swipeActs(ctx, ms, { onReply(last) }, { onSecondAct(last) })
    // The full-width row is the drag surface. Dragging is turned off while the last message is
    // still pending, so an album that is still uploading cannot be replied to by swipe.
    Row(
        swipeArea(
            modifier.fillMaxWidth().padding(top = if (grouped) 6.dp else 1.5.dp),
            ctl, !last.pending, { onReply(last) }, swipeActs,
        ),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The 36dp gutter is reserved for every incoming album in a group, so tiles line up across
        // a run even when showAvatar hides the avatar itself.
        if (group != null && !mine) {
            Box(Modifier.width(36.dp)) {
                // Tapping the avatar pushes the sender's profile route.
                if (showAvatar) UserAvatar(user, size = 30.dp, modifier = Modifier.press(onClick = { Nav.push(Route.Profile(first.from)) }))
            }
        }
        Column(
            Modifier.widthIn(max = 300.dp).weight(1f, fill = false),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The tile column has a fixed 264dp width. Without a caption the background is card2,
            // which shows only in the 2dp gaps between tiles. With a caption it takes the outgoing
            // brush or the incoming bubble colour, like a normal bubble. While the last message is
            // pending, swipeShow is given no actions.
            Column(
                Modifier.width(264.dp)
                    .swipeShow(ctl, if (!last.pending) swipeActs else emptyList())
                    .clip(shape)
                    .background(if (first.text.isBlank()) SolidColor(p.card2) else if (mine) p.outBrush else SolidColor(p.bubbleIn))
                    .border(1.5.dp, border, shape),
            ) {
                // placed is the index in ms where the next row starts. albumRows returns counts
                // that add up to ms.size, so every subList below stays in bounds. For 5 items the
                // rows are [2, 3]: the first row takes ms[0..2) and the second ms[2..5).
                var placed = 0
                albumRows(ms.size).forEachIndexed { i, n ->
                    Row(
                        Modifier.fillMaxWidth().padding(top = if (i > 0) 2.dp else 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A row with a single cell is shown wide (1.7:1) so it does not tower over
                        // the others; cells in shared rows are square.
                        ms.subList(placed, placed + n).forEach { m ->
                            Box(
                                Modifier.weight(1f).aspectRatio(if (n == 1) 1.7f else 1f).background(p.card2)
                                    .onGloballyPositioned { onPlaced(m.id, it) }
                                    .doubleTapHeart(m, {
                                        // Pending tiles ignore taps. Otherwise any inline playback
                                        // is stopped before the viewer opens, so a video does not
                                        // keep playing behind it.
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
                                        // The badge shows the most used emoji, but its number is
                                        // the total of every reaction on that tile across all
                                        // emojis. The number is hidden when the total is 1.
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
                                        // Ticks appear only on my direct (non-group) message that
                                        // is not addressed to myself and not read yet. Once readAt
                                        // is set the overlay shows the time alone.
                                        if (mine && !m.group && m.to != Repo.myId && m.readAt == null) {
                                            Spacer(Modifier.width(2.dp))
                                            Box(Modifier.size(15.dp)) { Ticks(m, Color.White) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Advance past this row's cells so the next row starts with the following
                    // message.
                    placed += n
                }
                // The caption is the first message's text, but the time under it is the last
                // message's, the same time the overlay shows when there is no caption.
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
            // Seen faces are drawn only under my album or any group album, and only when seenId is
            // one of the album's own message ids. A seenId from another row draws nothing here.
            if ((mine || group != null) && seenId != null) {
                ms.firstOrNull { it.id == seenId }?.let { SeenFaces(it, group, seenFaces(it.id)) }
            }
        }
    }
}

// A chat bubble: avatar gutter, corners that tighten inside a same-sender run,
// reply quote, reactions row. Outgoing = brush, incoming = solid surface.
@Composable
fun Bubble(
    m: Message, chat: String, group: Group?, isFirstInRun: Boolean, showAvatar: Boolean,
    fresh: Boolean, onReply: (Message) -> Unit, onMenu: (Message) -> Unit,
    onSwipe: (Message) -> Unit = {}, modifier: Modifier = Modifier,
    onMention: (String) -> Unit = {}, showSeenFaces: Boolean = false,
    seenBy: List<String>? = null, onPositioned: (LayoutCoordinates) -> Unit = {},
) {
    // The message kind picks the layout in this order: a call card, a centred system note, then a
    // regular bubble whose body is chosen by the when block further down.
    val C = p
    // Call and system messages return before any remember or LaunchedEffect below runs, so the
    // entry animation, emoji detection and swipe state exist only for ordinary bubbles.
    if (m.call != null) { CallCard(m, modifier); return }
    if (m.kind == "system") {
        Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            val rooms by Repo.rooms.collectAsState()
            val live by GroupCalls.state.collectAsState()
            // A room with people in it is a call anyone can step into, so the
            // in-channel start note offers a Join button.
            val openRoom = m.text.startsWith("📞") && "started a" in m.text &&
                rooms[chat].orEmpty().isNotEmpty() && live?.group != chat
            // A story reaction sent to me opens that story on tap.
            val s = if (m.to == Repo.myId) m.story else null
            // This is the text after the first "story ", trimmed. If "story " is missing,
            // substringAfter returns the whole text. It is used only when rewriting my own story
            // reaction below.
            val verb = m.text.substringAfter("story ").trim()
            Row(Modifier
                .clip(RoundedCornerShape(50))
                .background(C.card.copy(alpha = C.card.alpha * .85f))
                .then(if (s != null) Modifier.press { Nav.showMyStory(s) } else Modifier)
                .padding(start = 14.dp, end = if (openRoom) 5.dp else 14.dp, top = 5.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically) {
                val t = if (m.story != null && m.from == Repo.myId) "You reacted to their story $verb"
                    else m.text.removeSuffix(" · tap Join")
                Text(t, color = if (s != null) C.accent else C.muted, style = T.small)
                if (s != null) Icon(Ic.play, null, Modifier.padding(start = 6.dp).size(14.dp), tint = C.accent)
                // Join uses the note's own text to choose video: any note containing "video call"
                // joins with video on.
                if (openRoom) {
                    val video = m.text.contains("video call")
                    Text("Join", color = Color.White, style = T.small.copy(fontWeight = FontWeight(800)),
                        modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50)).background(C.ok)
                            .press { GroupCalls.join(chat, video) }
                            .padding(horizontal = 12.dp, vertical = 4.dp))
                }
            }
        }
        return
    }
    val mine = m.from == Repo.myId
    val users by Repo.users.collectAsState()
    val plain by Repo.plain.collectAsState()
    val tr by Repo.translated.collectAsState()
    // Deleted messages show nothing, plain messages show their text, and encrypted ones show the
    // decrypted copy from Repo.plain, or an empty string when this device has none.
    val text = if (m.deleted) "" else if (m.enc == null) m.text else plain[m.id].orEmpty()
    // Emoji-only detection runs only for text messages that are not deleted, not replies and not
    // translated. The same four conditions are keys of remember, so emo is worked out again as
    // soon as one of them changes, for example when a translation arrives.
    val emo = remember(text, m.kind, m.deleted, m.replyTo == null, tr[m.id] == null) {
        if (m.kind == "text" && !m.deleted && m.replyTo == null && tr[m.id] == null) Emoji.onlyEmoji(text) else null
    }
    // Bumped to replay the emoji animation.
    var startDone by remember { mutableIntStateOf(0) }
    // A snapshot of the reaction counts taken when this bubble first appears, keyed by cid (or id
    // when cid is empty). Reactions compares the live counts against it, so only counts that grew
    // after that point pop in.
    val shown = remember(m.cid.ifEmpty { m.id }) { m.reactions.mapValues { (_, v) -> v.size } }
    val u = users[m.from]
    val media = (m.kind == "image" || m.kind == "video") && !m.deleted
    // A fresh message starts at 0 and springs to 1. The graphicsLayer below maps the value to
    // alpha, a scale of 0.8 + 0.2·value and a drop of (1 − value)·18px; at 0.5 that is alpha 0.5,
    // scale 0.9 and 9px down. Messages that are not fresh start at 1 and skip the effect.
    val enter = remember(m.cid.ifEmpty { m.id }) { Animatable(if (fresh) 0f else 1f) }
    LaunchedEffect(m.cid.ifEmpty { m.id }) { if (fresh) enter.animateTo(1f, Motion.pop()) }

    // The corner list is topStart, topEnd, bottomEnd, bottomStart. The top corner on the sender's
    // side stays 22dp only for the first message of a run. MediaContent receives the same list, so
    // bare media gets the same outline as the bubble.
    val big = 22.dp; val small = 7.dp
    val corners = if (mine)
        listOf(big, if (isFirstInRun) big else small, small, big)
    else listOf(if (isFirstInRun) big else small, big, big, small)
    val shape = RoundedCornerShape(corners[0], corners[1], corners[2], corners[3])
    // Incoming bubbles are drawn at 90% opacity when the waylines flag is on; outgoing ones always
    // use the brush.
    val bg = if (mine) C.outBrush else SolidColor(if (C.waylines) C.bubbleIn.copy(.9f) else C.bubbleIn)
    val ink = if (mine) C.bubbleOutInk else C.text

    // One gesture surface: swipe for the quick reply.
    // Pending/deleted messages get no gestures.
    val swipe = remember { SwipeCtl() }
    // These are the same actions AlbumBubble builds, for a single message; forward goes to
    // onSwipe.
    val swipeGesture = swipeActs(LocalContext.current, listOf(m), { onReply(m) }, { onSwipe(m) })

    // The drag is disabled for pending and deleted messages, which matches swipeShow getting an
    // empty action list for them below.
    Row(swipeArea(modifier.fillMaxWidth().padding(top = if (isFirstInRun) 6.dp else 1.5.dp),
            swipe, !m.pending && !m.deleted, { onReply(m) }, swipeGesture)
        .graphicsLayer { if (enter.value < 1f) { alpha = enter.value; val s = .8f + .2f * enter.value; scaleX = s; scaleY = s; translationY = (1f - enter.value) * 18f } },
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom) {

        // Incoming group messages reserve a 36dp avatar column even when showAvatar is false, so a
        // run of bubbles stays aligned.
        if (group != null && !mine) {
            Box(Modifier.width(36.dp), contentAlignment = Alignment.TopStart) {
                if (showAvatar) UserAvatar(u, 30.dp, Modifier.press { Nav.push(Route.Profile(m.from)) })
            }
        }

        Column(Modifier
            .widthIn(max = 300.dp)
            .weight(1f, fill = false),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {

            // bareMedia looks at the raw m.text, not the decrypted body: a photo or video with no
            // caption that is not a reply gets no bubble, border or header row, and MediaContent
            // draws the name tag and time on the picture.
            val bareMedia = media && m.text.isBlank() && m.replyTo == null
            // An emoji-only message, or captionless media that isn't a reply,
            // has no bubble behind it.
            Column(Modifier.onGloballyPositioned(onPositioned).swipeShow(swipe,
                    if (m.pending || m.deleted) emptyList() else swipeGesture)
                .clip(shape)
                .background(if (bareMedia || emo != null) SolidColor(Color.Transparent) else bg)
                .then(if (C.prism && !mine && emo == null) Modifier.border(1.dp, C.glassLine, shape) else Modifier)
                .then(if (m.failed) Modifier.border(2.dp, C.danger, shape) else Modifier)
                .graphicsLayer { if (m.pending) alpha = .6f }
                .doubleTapHeart(m, {
                    // Media: a video (or video note) starts in place; a second tap, or a photo, opens the viewer.
                    if (emo != null) startDone++ else if (!media) onMenu(m)
                    else if (!m.pending && m.kind == "video" && Inline.playing.value != m.id) Inline.playing.value = m.id
                    else if (!m.pending) { Inline.playing.value = null; Nav.viewMedia(m) }
                }, { onMenu(m) })
                .animateContentSize(Motion.soft()),
                horizontalAlignment = Alignment.Start) {
            // The header pair is (name, role). Role is "Owner" for the group owner, "Admin" for a
            // listed admin, and null otherwise. It exists only for the first message of a run from
            // another member in a group.
            val header = if (group != null && !mine && isFirstInRun) {
                val nm = u?.name ?: "…"
                val role = when { group.owner == m.from -> "Owner"; m.from in group.admins -> "Admin"; else -> null }
                nm to role
            } else null
            // For bare media the header row is skipped, and the same pair is passed to
            // MediaContent to draw as a tag on the picture.
            if (header != null && !bareMedia) Row(Modifier.padding(start = 14.dp, end = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                val nm = u?.name ?: "…"
                Text(nm, color = hueColor(u?.hue ?: 0, C.dark, 0.6f, if (C.dark) 0.68f else 0.42f),
                    maxLines = 1, style = T.small.copy(fontWeight = FontWeight(800)))
                val role = header.second
                if (role != null) Text(role, color = C.muted, style = T.tiny.copy(fontSize = 10.sp),
                    modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(6.dp)).background(C.card2).padding(horizontal = 5.dp, vertical = 1.dp))
            }
            // Tapping a quoted story reopens that story in the overlay while it is still in
            // Repo.stories, and shows a toast otherwise. Tapping any other quote passes the quoted
            // message id to onMention, which uses the same callback as mentions.
            if (m.replyTo != null) ReplyQuote(m.replyTo!!, mine, users, plain[m.replyTo!!.id]) {
                if (m.replyTo!!.kind == "story") {
                    // Open that exact story, unless it has expired.
                    val live = Repo.stories.value.stories.any { s -> s.id == m.replyTo!!.id }
                    if (live) Nav.overlay.value = Overlay.Stories(listOf(m.replyTo!!.from), 0, m.replyTo!!.id)
                    else Repo.toast("This story has expired")
                } else onMention(m.replyTo!!.id)
            }
            when {
                // Exactly one body is drawn: deleted, undecryptable, media, voice, file or poll.
                // Plain text matches no branch, and its text is drawn after this block.
                m.deleted -> Text("Message deleted", Modifier.padding(start = 14.dp, end = 14.dp, top = 9.dp, bottom = 9.dp),
                    color = ink.copy(alpha = .7f), style = T.body.copy(fontStyle = FontStyle.Italic))
                m.enc != null && plain[m.id] == null -> {
                    // Encrypted text with no plaintext on this device: say why and what to do.
                    Row(Modifier.padding(start = 14.dp, end = 14.dp, top = 9.dp, bottom = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Ic.lock, null, Modifier.size(15.dp), tint = ink.copy(alpha = .8f))
                        Spacer(Modifier.width(6.dp))
                        Text("Encrypted message · open it on the phone that has the key",
                            color = ink.copy(alpha = .8f), style = T.small.copy(fontStyle = FontStyle.Italic))
                    }
                }
                // Media gets the name tag only when it is bare. squared is true when neither a
                // quote nor a header sits above, so only the top corners are rounded and the
                // bottom meets the caption squarely.
                m.kind == "image" || m.kind == "video" -> MediaContent(m, mine, if (bareMedia) header else null,
                    u?.hue ?: 0, corners, m.replyTo == null && header == null)
                m.kind == "voice" -> VoiceContent(m, mine)
                m.kind == "file" -> FileContent(m, mine)
                m.kind == "poll" -> PollContent(m, mine)
            }
            // body is worked out the same way as text above.
            val body = if (m.deleted) "" else if (m.enc == null) m.text else plain[m.id].orEmpty()
            val translated = tr[m.id]
            // A shared item in a group replaces the text and meta. Otherwise the emoji-only layout
            // comes first, then ordinary text, and finally a bare meta row for bodies that have no
            // text of their own.
            if (m.shared != null && !m.deleted && m.group) SharedCard(m, chat, group, ink, mine)
            else if (emo != null) Column(Modifier.padding(top = 2.dp, bottom = 2.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                // One emoji sits big; a pair or a trio is sized to stay onscreen together.
                val size = when (emo.size) { 1 -> 120.dp; 2 -> 88.dp; else -> 72.dp }
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    emo.forEach { g ->
                        AnimatedEmoji(g, size, trigger = startDone)
                    }
                }
                // Emoji-only messages have no bubble, so their meta sits on its own floating pill.
                Meta(m, mine, C.muted, Modifier.padding(top = 2.dp)
                    .clip(RoundedCornerShape(50)).background(C.floating.copy(alpha = .9f)).padding(horizontal = 8.dp, vertical = 2.dp))
            }
            else if (body.isNotBlank() && m.kind != "poll") Column(Modifier.padding(start = 14.dp, end = 12.dp, top = 7.dp, bottom = 7.dp)) {
                // A translation replaces the body when present. Link previews are turned off for
                // encrypted messages, so their URLs are never fetched for a card.
                RichText(translated ?: body, ink, mine, m.enc == null)
                AnimatedVisibility(visible = translated != null,
                    enter = expandVertically() + fadeIn()) {
                    // Tapping the note drops the translation, so the original body comes back and
                    // emo is worked out again.
                    Text("Translated · show original", Modifier.padding(top = 2.dp).press { Repo.untranslate(m.id) }, color = ink.copy(alpha = .6f), style = T.tiny)
                }
                // Meta follows the text on the trailing edge.
                Meta(m, mine, ink, Modifier.align(Alignment.End))
            } else if (media && !m.deleted && m.text.isBlank()) {
                // Bare media: no meta row here.
            } else Meta(m, mine, ink, Modifier.align(Alignment.End).padding(start = 12.dp, end = 12.dp, bottom = 7.dp))
            }

            // Reaction chips go under the bubble, and shown lets a count that grew pop in.
            if (m.reactions.isNotEmpty())
                Reactions(m, mine, shown)
            // seenBy, when non-null, replaces the list SeenFaces would work out from the message.
            if (showSeenFaces && (mine || group != null)) SeenFaces(m, group, seenBy)
        }
    }
}

/**
 * Draws the picture or video area of a bubble at the media's own aspect ratio. It layers, in
 * order, the thumbnail, the poster still, the full image or inline player, an optional name tag,
 * the upload spinner and the time. A message with no file draws nothing, and a video note is
 * handed to NoteContent.
 */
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
    val f = m.file ?: return

    // Video notes are circular — handled by the dedicated bubble.
    if (isVideoNote(m)) {
        NoteContent(m, mine); return
    }

    // Prefetch the start of a video that isn't stored locally, unless on low data.
    LaunchedEffect(f.id) {
        // The prefetch runs once per file id and only for videos with no local path, when low-data
        // mode is off.
        if (m.kind == "video" && f.local.isEmpty() && !Repo.lowData())
            MediaCache.prefetch(Repo.app, Api.fileUrl(f.id), 700_000L)
    }
    // Match the bubble to the media's real shape (reserves the right space first).
    val ratio = if (f.w > 0 && f.h > 0) (f.w.toFloat() / f.h).coerceIn(0.6f, 1.8f) else 1f

    // Never download an image you didn't ask for on a limited connection.
    var load by remember(f.id) { mutableStateOf(!Repo.lowData()) }
    // Local copy, if it still exists.
    val file = f.local.takeIf { it.isNotEmpty() && File(it).exists() }?.let { File(it) }

    // bare repeats the bubble's check on the raw text and reply: with nothing above or below, the
    // media carries its own corners and border.
    val bare = m.text.isBlank() && m.replyTo == null
    // Rounded on all sides when standalone, squared toward the grouped side.
    val shape = when {
        // bare uses all four bubble corners; squared rounds only the top two so a caption can
        // continue below; any other case is fully square.
        bare -> RoundedCornerShape(corners[0], corners[1], corners[2], corners[3])
        squared -> RoundedCornerShape(corners[0], corners[1], 0.dp, 0.dp)
        else -> RoundedCornerShape(0.dp)
    }
    // A brighter line on your own (accent) bubble so it still reads against it.
    val edge = when {
        // edge is used only for the border of incoming bare media; outgoing bare media uses the
        // accent at 0.55 alpha instead.
        mine -> pal.accent
        pal.dark -> Color.White.copy(0.22f)
        else -> pal.text.copy(0.16f)
    }
    // The width is fixed at 260dp and the height follows the ratio worked out from f.w/f.h,
    // clamped to 0.6..1.8, or 1 when either side is unknown. A 1920×1080 video stays at 1.78,
    // about 146dp tall. A 4000×1000 panorama is clamped to 1.8 and a 1080×1920 portrait to 0.6,
    // about 433dp tall.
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
            // The still is drawn under everything else for a video that is not playing. Passing
            // !m.pending keeps a message that is still sending from requesting one.
            VideoStill(f, Modifier.fillMaxSize(), !m.pending)
        }
        if (m.kind == "image") {
            // Image sources are tried in order: the local file if it still exists, then the
            // network copy when load is true and the message is not pending, then a download chip
            // that sets load. load starts false in low-data mode and resets per file id. A pending
            // image without a local file shows only its thumbnail.
            if (file != null) AsyncImage(file, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else if (load && !m.pending)
                AsyncImage(Api.fileUrl(f.id), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else if (!m.pending)
                // Size-aware affordance so a user knows what tapping downloads.
                Box(Modifier.align(Alignment.Center).clip(RoundedCornerShape(50)).background(Color.Black.copy(0.45f))
                    .press { load = true }.padding(horizontal = 14.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Ic.download, null, Modifier.size(16.dp), tint = Color.White)
                        // The chip states the file size, so the user knows what a tap will
                        // download.
                        Text("  ${bytes(f.size)}", color = Color.White, style = T.small)
                    }
                }
        } else {
            // Video: plays inline when it is the one currently playing.
            if (Inline.playing.value == m.id && !m.pending) {
                // The still stays beneath the player as its backdrop.
                VideoStill(f, Modifier.fillMaxSize())
                // Local file if present, else the server URL.
                val src = if (file == null) Api.fileUrl(f.id) else Uri.fromFile(file).toString()
                // f.start and f.end are passed to the player with the source. The player's
                // callback stops inline playback and opens the full viewer.
                InlineVideo(src, f.start, f.end, Modifier.fillMaxSize(), { Inline.playing.value = null; Nav.viewMedia(m) })
            } else {
                // The local file is drawn directly only when there is no thumbnail to show
                // instead.
                if (file != null && f.thumb.isEmpty())
                    AsyncImage(file, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.align(Alignment.Center).size(54.dp).clip(CircleShape).background(Color.Black.copy(0.45f)), contentAlignment = Alignment.Center) {
                    Icon(Ic.playFill, null, Modifier.size(26.dp), tint = Color.White)
                }
                // The duration badge appears only when the message has a positive duration.
                if (m.duration > 0) Text(duration(m.duration), color = Color.White, style = T.tiny, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(0.45f)).padding(horizontal = 6.dp, vertical = 2.dp))
            }
        }

        // Tag overlay: first label tinted by hue, optional second label
        if (tag != null) {
            // The tag carries the sender's name in their hue and, when present, the role after a
            // dot.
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
            // The spinner shows while sending. The "Preparing" line appears only when prep is 0 or
            // more, so a negative prep hides it.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(52.dp).clip(CircleShape).background(Color.Black.copy(0.45f)), contentAlignment = Alignment.Center) {
                    Spinner(Color.White, 30.dp)
                }
                if (m.prep >= 0) Text("Preparing ${m.prep}%", color = Color.White, style = T.tiny,
                    modifier = Modifier.padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(0.45f)).padding(horizontal = 8.dp, vertical = 3.dp))
            }
        }

        // time + ticks
        if (m.text.isBlank()) {
            // The time overlay appears only for media without a caption; captioned media shows its
            // meta row under the text instead.
            Row(Modifier.align(Alignment.BottomEnd).padding(8.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(0.42f)).padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(clock(ts(m.createdAt)), color = Color.White, style = T.tiny)
                if (mine && !m.group && m.to != Repo.myId && m.readAt == null) {
                    Spacer(Modifier.width(2.dp))
                    Box(Modifier.size(15.dp)) { Ticks(m, Color.White) }
                }
            }
        }
    }
}

/* ── CONVERSATION ── */

/** Deterministic 0..1 "pixel" value from an id + frame + index (stable per item). */
private fun String.pxRand(frame: Float, idx: Int): Float {
  // The id is hashed as h·33 + char for each character, with Int overflow wrapping. Only the low
  // 16 bits go into the sine, together with frame and idx. The fractional part of the scaled sine
  // is always in [0, 1), even when the sine is negative. The same id, frame and index always give
  // the same value.
  var h = 5381
  forEach { h = (h shl 5) + h + it.code }
  val v = kotlin.math.sin((h and 0xffff).toDouble() + frame * 12.9898 + idx * 78.233) *
    43758.5453
  return (v - kotlin.math.floor(v)).toFloat()
}

/** Dissolves a bubble into a low-resolution pixel burst:
 * it breaks into a grid of coloured particles that fall and fade. */
@Composable
private fun Dissolve(
  start: androidx.compose.ui.geometry.Offset,
  end: androidx.compose.ui.geometry.Offset,
  size: androidx.compose.ui.geometry.Size,
  corner: Dp,
  fire: Int,
  alive: Boolean,
  seed: String,
  bubbleColor: Color,
  onDone: () -> Unit,
) {
  // The local T is the run length in milliseconds and hides the imported T inside this function.
  val T = 560
  // A new fire value creates a fresh Animatable at 0 and restarts the effect. onDone runs only
  // after the animation finishes; if fire changes mid-run, the old coroutine is cancelled and its
  // onDone never runs.
  val progress = remember(fire) { Animatable(0f) }
  LaunchedEffect(fire) {
    progress.animateTo(1f, tween(T, easing = LinearEasing))
    onDone()
  }
  val t = progress.value
  // particle count scales with bubble area (capped for the frame budget)
  val cell = 12f // px per particle cell
  // One particle per 12px cell, clamped to 5..14 per side. A 300×60px bubble gives 25→14 columns
  // and 5 rows, 70 particles; the most is 14×14 = 196.
  val cols = (size.width / cell).toInt().coerceIn(5, 14)
  val rows = (size.height / cell).toInt().coerceIn(5, 14)
  // (t·60) steps from 0 to 60 over a run, so the per-cell random values change about 60 times per
  // run, and fire·1000 keeps separate runs from sharing the same values.
  val frame = (fire * 1000 + (t * 60).toInt()).toFloat()

  Canvas(
    Modifier.fillMaxSize().graphicsLayer {
      // The canvas stays fully transparent while alive is true and shows only after it turns
      // false.
      alpha = if (alive) 0f else 1f // hidden while the bubble is still alive
    },
  ) {
    // The whole burst slides from start to end as t grows. The solid copy of the bubble drawn
    // first has alpha 1 − 4t, so it is gone by t = 0.25.
    val baseX = start.x + (end.x - start.x) * t
    val baseY = start.y + (end.y - start.y) * t
    // The origin bubble quickly fades as particles take over
    drawRoundRect(
      color = bubbleColor.copy(alpha = (1f - t * 4f).coerceAtLeast(0f)),
      topLeft = androidx.compose.ui.geometry.Offset(baseX, baseY),
      size = size,
      cornerRadius = CornerRadius(corner.toPx(), corner.toPx()),
    )
    // The cell size divides the bubble evenly, so the grid always covers it exactly.
    val px = size.width / cols.toFloat()
    val py = size.height / rows.toFloat()
    for (cy in 0 until rows) for (cx in 0 until cols) {
      val r = seed.pxRand(frame, cy * cols + cx)
      // A cell is skipped once its value falls below 1.15·t. At t = 0.5 about 57% of cells are
      // gone, and past t ≈ 0.87 every cell is gone because values stay below 1.
      if (r < t * 1.15f) continue // this cell has already dissolved away
      // Each particle is pushed up to 80% of a cell right and down, with separate index offsets so
      // x and y do not move together.
      val jx = seed.pxRand(frame, 211 + cy * cols + cx) * px * 0.8f
      val jy = seed.pxRand(frame, 907 + cy * cols + cx) * py * 0.8f
      // The fall grows with t²: 17.5px at t = 0.5 and 70px at the end.
      val gravity = t * t * 70f // fall
      // The drift depends only on the column, so a whole column slides together, up to ±23px at t
      // = 1.
      val drift = (seed.pxRand(frame, 17 + cx) - 0.5f) * 46f * t
      val ox = baseX + cx * px + jx
      val oy = baseY + cy * py + jy + gravity
      // Particles fade linearly with t and are drawn at most 90% opaque.
      val a = (1f - t).coerceAtLeast(0f)
      // Per-particle colour matches the outgoing bubble (mine vs theirs)
      drawRect(
        color = bubbleColor.copy(alpha = a * 0.9f),
        topLeft = androidx.compose.ui.geometry.Offset(ox + drift, oy),
        size = androidx.compose.ui.geometry.Size(px - 0.5f, py - 0.5f),
      )
    }
  }
}

/**
 * The meta row shows lock, timer and edited marks, the time and, for my messages, the ticks. In a
 * group where every other member has seen my message, a copy with readAt set (to readAt or else
 * createdAt) is drawn, so Ticks shows it as read.
 */
@Composable
private fun Meta(message: Message, outgoing: Boolean, color: Color, modifier: Modifier = Modifier) {
  // In a group, once every other member has seen an outgoing message, treat it as read.
  val reads by Repo.groupReads.collectAsState()
  // For a group message, message.to holds the group id used to look up the group.
  val group: Group? = if (message.group) Repo.groups.collectAsState().value[message.to] else null
  var shown = message
  // The group check runs only for my sent messages in groups with more than one member, and only
  // after the group's read map has loaded.
  if (group != null && outgoing && !message.pending && group.members.size > 1 && reads[group.id] != null) {
    val seen = Repo.seenBy(message, group).size
    // For a group of four members including me, three others must appear in seenBy before the
    // message counts as read.
    if (seen == group.members.count { it != Repo.myId }) {
      shown = message.copy(readAt = message.readAt ?: message.createdAt)
    }
  }

  // Once anyone in the group has seen the message, or a direct message has readAt, no ticks are
  // drawn in this row.
  val showTicksAbove = outgoing && !message.pending &&
    if (group != null) Repo.seenBy(message, group).isNotEmpty() else message.readAt != null
  Row(modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // The lock and timer icons mark encrypted and expiring messages; both are drawn at reduced
    // alpha.
    if (shown.enc != null) Icon(Ic.lock, null, Modifier.size(11.dp).padding(end = 2.dp), tint = color.copy(alpha = 0.6f))
    if (shown.expiresAt != null) Icon(Ic.timer, null, Modifier.size(11.dp).padding(end = 2.dp), tint = color.copy(alpha = 0.6f))
    if (shown.editedAt != null) Text("edited · ", color = color.copy(alpha = 0.6f), style = com.mellarex.app.ui.T.tiny.copy(fontWeight = FontWeight(600)))
    Text(clock(ts(shown.createdAt)), color = color.copy(alpha = 0.66f), style = com.mellarex.app.ui.T.tiny.copy(fontWeight = FontWeight(600)))
    // Ticks are also skipped for a note to myself unless it is still pending.
    if (!showTicksAbove && outgoing && (shown.to != Repo.myId || shown.pending)) {
      Spacer(Modifier.width(3.dp))
      Box(Modifier.size(15.dp)) {
        Ticks(shown, color.copy(alpha = 0.8f))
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
    // The disc is 220dp, its outline is looked up from the file name, and the same outline shape
    // is used for clipping, border and playback.
    val p = p
    val file = m.file ?: return
    // Prefetch the note into the media cache unless it is already local or low-data mode is on.
    LaunchedEffect(file.id) {
        if (file.local.isEmpty() && !Repo.lowData())
            // As with MediaContent, the prefetch runs only when there is no local path and
            // low-data mode is off.
            com.mellarex.app.data.MediaCache.prefetch(
                Repo.app, com.mellarex.app.data.Api.fileUrl(file.id),
                700_000L,
            )
    }
    // The local file is used only when its path is set and the file still exists on disk.
    val localVideo = file.local.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.exists() }
    // The outline comes from the note's shape, looked up by file name.
    val ringLayers = remember(file.name) { NoteShapes.points(NoteShapes.of(file.name)) }
    // The outline shape is rebuilt only when the ring points change, so recomposition reuses it.
    val shape = remember(ringLayers) { NoteOutline(ringLayers) }
    // The border colour uses the same three cases as the album and media borders.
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
            // The local file is shown only when there is no thumbnail.
            AsyncImage(it, contentDescription = null,
                Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The still is drawn over the thumbnail; it is requested only when the message is not
        // pending.
        VideoStill(file, Modifier.fillMaxSize(), !m.pending)

        // The note plays in place when its id is in Inline.playing, and ending playback clears
        // that id.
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
            // The play badge is hidden while sending, and the spinner further down takes its
            // place.
            if (!m.pending) {
                Box(
                    Modifier.align(Alignment.Center).size(54.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Ic.playFill, "Play video message", Modifier.size(26.dp), tint = Color.White)
                }
            }
            if (m.duration > 0) {
                // The duration badge is inset 34dp and 30dp so it stays inside the disc rather
                // than in the square's corner.
                Text(
                    duration(m.duration),
                    Modifier.align(Alignment.BottomStart).padding(start = 34.dp, bottom = 30.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White, style = T.tiny,
                )
            }
        }
        // A failed send shows no spinner, only the still.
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
            // The time row is always drawn for notes, with or without text.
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

// Poll body of a message bubble: the question, each option with its share of the votes and a bar,
// and the vote total.
@Composable
private fun PollContent(m: Message, mine: Boolean) {
    // total counts voters, the size of the votes map, not ballots. In a multi-choice poll with 4
    // voters, an option chosen by 3 shows 75% and another chosen by 2 shows 50%, so shares can add
    // up to more than 100%.
    val poll = m.poll ?: return
    val palette = p
    val onBubble = if (mine) palette.accentInk else palette.text
    val myVotes = poll.votes[Repo.myId].orEmpty()
    val total = poll.votes.size
    Column(
        Modifier
            .padding(start = 14.dp, end = 14.dp, top = 10.dp)
            .width(250.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ic.poll, null, Modifier.size(15.dp), onBubble.copy(alpha = 0.7f))
            Text(
                if (poll.multi) "  Poll · choose any" else "  Poll",
                style = T.tiny,
                color = onBubble.copy(alpha = 0.7f),
            )
        }
        Text(
            poll.question,
            style = T.bodyB.copy(fontWeight = FontWeight(800)),
            color = onBubble,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        // An option's count is the number of voters whose list contains its index.
        val counts = poll.options.indices.map { i -> poll.votes.values.count { it.contains(i) } }
        // Each option is a pressable row with a bar whose width animates to its share.
        poll.options.forEachIndexed { i, option ->
            val picked = i in myVotes
            // Results stay hidden until the user has voted
            val fraction by animateFloatAsState(
                targetValue = if (total != 0 && myVotes.isNotEmpty()) counts[i].toFloat() / total else 0f,
                animationSpec = Motion.soft(),
                label = "poll$i",
            )
            // A tap passes whether this option is already mine, so pollVote can add, remove or
            // replace it.
            Box(
                Modifier
                    .padding(vertical = 3.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(onBubble.copy(alpha = 0.08f))
                    .press(scale = 0.97f, haptic = true) { pollVote(m, poll, picked, myVotes, i) },
            ) {
                Box(Modifier.matchParentSize()) {
                    Box(Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(fraction.coerceAtLeast(0.0001f))
                        .background(onBubble.copy(alpha = if (picked) 0.28f else 0.14f)),
                    )
                }
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (picked) Icon(Ic.check, null, Modifier.size(16.dp).padding(end = 4.dp), onBubble)
                    Text(option, style = T.body, color = onBubble, modifier = Modifier.weight(1f))
                    if (myVotes.isNotEmpty()) {
                        // The percentage is truncated: 2 of 3 voters shows 66%.
                        Text("${(fraction * 100).toInt()}%", style = T.small.copy(fontWeight = FontWeight(800)), color = onBubble)
                    }
                }
            }
        }
        // The footer uses the singular only for exactly one voter.
        Text(
            if (total == 1) "1 vote" else "$total votes",
            style = T.tiny,
            color = onBubble.copy(alpha = 0.7f),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

// Quoted reply: an accent bar, an optional thumbnail, the sender's name and a preview text.
@Composable
private fun ReplyQuote(ref: ReplyRef, own: Boolean, users: Map<String, User>, plainText: String?, onClick: () -> Unit) {
    // The quote is a pressable strip with a hue rule, an optional square picture, the sender and a
    // one-line preview.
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
            // The original file is searched across every loaded chat's messages, but only for
            // image and video quotes. The result is remembered per quoted id, so the search runs
            // once and is not repeated when more messages load later.
            if (ref.kind == "image" || ref.kind == "video") {
                Repo.msgs.value.values.asSequence().flatten()
                    .firstOrNull { it.id == ref.id }?.file
            } else null
        }
        // The quote's own picture id comes first. If it is missing, an image falls back to the
        // original file id and a video to its poster.
        val pic = ref.pic.ifEmpty {
            origFile?.let { if (ref.kind == "image") it.id else it.poster } ?: ""
        }
        // The thumbnail box is drawn only when there is a thumb, a picture id or a found original
        // file.
        if (ref.thumb.isNotEmpty() || pic.isNotEmpty() || origFile != null) {
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(36.dp)
                    .clip(RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                if (ref.thumb.isNotEmpty()) ThumbImage(ref.thumb, Modifier.fillMaxSize())
                // The network picture is skipped in low-data mode; a video quote then falls back
                // to a still of the original file.
                if (pic.isNotEmpty() && !Repo.lowData()) {
                    AsyncImage(
                        model = Api.fileUrl(pic),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else if (ref.kind == "video" && origFile != null) {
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
                    // My own quotes say "You"; unknown senders show an ellipsis.
                    ref.from == Repo.myId -> "You"
                    u != null -> u.name ?: "…"
                    else -> "…"
                },
                color = accent, maxLines = 1,
                style = T.small.copy(fontWeight = FontWeight.ExtraBold)
            )
            // For an encrypted quote the decrypted text, when there is one, is shown.
            val sub = when {
                // An image quote with an empty caption shows "📷 Photo", and one with a caption
                // shows the caption after the camera.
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

/** Stacked overlapping avatars of the last few viewers plus a count of the rest;
 *  tap expands. */
@Composable
private fun AnimatedVisibilityScope.seenFacesContent(
    expanded: MutableState<Boolean>,
    seenFaces: List<String>,
    palette: Palette,
    users: State<Map<String, User>>,
) {
    // Tapping the faces sets the shared flag, which makes SeenFaces open the SeenSheet.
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
        // Faces are 18dp wide and spaced 14dp apart, so they overlap by 4dp. The box is (n − 1)·14
        // + 18 dp wide: 46dp for three faces and 18dp for one.
        Box(Modifier.width(((shown.size - 1) * 14 + 18).dp).height(18.dp)) {
            shown.forEachIndexed { i, uid ->
                UserAvatar(users.value[uid], 18.dp,
                    modifier = Modifier.offset(x = (i * 14).dp, y = 0.dp))
            }
        }
        // With 7 viewers, three faces are shown followed by " +4".
        if (seenFaces.size > shown.size) {
            Text(" +${seenFaces.size - shown.size}", color = palette.muted,
                style = T.tiny.copy(fontWeight = FontWeight.Bold))
        }
    }
}

@Composable
private fun AlbumTile(m: Message) {
    // Image sources are tried in order: the local file (for images, or for videos with no
    // thumbnail), then the network image when not pending and not in low-data mode, then a video
    // still. The thumbnail always sits underneath.
    val ref = m.file ?: return
    val local = ref.local.takeIf { it.isNotEmpty() && java.io.File(it).exists() }?.let { java.io.File(it) }
    if (ref.thumb.isNotEmpty()) ThumbImage(ref.thumb, Modifier.fillMaxSize())
    when {
        local != null && (m.kind == "image" || ref.thumb.isEmpty()) ->
            AsyncImage(model = local, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize())
        m.kind == "image" && !m.pending && !Repo.lowData() ->
            AsyncImage(model = Api.fileUrl(ref.id), contentDescription = null,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        m.kind == "video" -> VideoStill(ref, Modifier.fillMaxSize(), !m.pending)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            // The spinner takes priority over the play badge, so a pending video shows only the
            // spinner; a failed one shows the play badge.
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

// Call event bubble: who called whom, how long, at what time, with a one-tap
// call-back action that goes through Perms.forCall first.
@Composable
private fun CallCard(m: Message, modifier: Modifier) {
    // The card shows the call type, who called, the length or status, and a button that calls the
    // other person back.
    val p = p
    val call = m.call ?: return
    val mine = m.from == Repo.myId
    // The peer is the other side of the call, whichever direction it went.
    val peerId = if (mine) m.to else m.from
    // Declined calls count as missed for colouring, so both get the danger tint.
    val missed = call.status == "missed" || call.status == "declined"

    // The title is chosen in order: an incoming missed video call reads "Missed video call", my
    // unanswered call reads "No answer", and a declined call reads "Call declined" or "You
    // declined" depending on who placed it.
    val title = when {
        call.status == "missed" && !mine -> "Missed ${if (call.video) "video" else "voice"} call"
        call.status == "missed" -> "No answer"
        call.status == "declined" -> if (mine) "Call declined" else "You declined"
        call.video -> "Video call"
        else -> "Voice call"
    }
    // Only ended calls show a direction and Repo.callLength of the seconds; every other status
    // uses Repo.callText.
    val detail = if (call.status == "ended") {
        "${if (mine) "You called" else "Called you"} · ${Repo.callLength(call.secs)}"
    } else Repo.callText(m)
    val meta = "$detail · ${clock(ts(m.createdAt))}"
    val action = if (mine) "Call again" else "Call back"

    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier
                .widthIn(min = 220.dp, max = 280.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(p.card)
                .border(1.dp, p.line, RoundedCornerShape(22.dp))
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background((if (missed) p.danger else p.accent).copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (call.video) Ic.video else Ic.phone,
                        null,
                        Modifier.size(20.dp),
                        tint = if (missed) p.danger else p.accent
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f, fill = false)) {
                    Text(
                        title,
                        color = if (missed && !mine) p.danger else p.text,
                        maxLines = 1,
                        style = T.bodyB
                    )
                    Text(meta, color = p.muted, maxLines = 2, style = T.small)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The button asks Perms.forCall for the permissions the call type needs and then
            // starts a call to the peer with the same video flag.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(p.card2)
                    .press(scale = 0.97f) { Perms.forCall(call.video) { callCardStart(peerId, call) } }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) { Text(action, color = p.text, style = T.bodyB) }
        }
    }
}

@Composable
private fun FileContent(m: Message, own: Boolean) {
    val p = p
    val context = LocalContext.current
    val f = m.file ?: return
    // Set by fileContentClick when opening starts; the tile shows a spinner while it stays true.
    val pressed = remember { mutableStateOf<Boolean>(false) }
    val fg = if (own) p.accentInk else p.text
    var padded: Modifier = Modifier
    padded = padded.padding(start = 8.dp, top = 8.dp, end = 14.dp)
    val m2 = padded.widthIn(min = 200.dp)
    // The whole row is the tap target, and a press while a load is running or the message is
    // pending does nothing.
    val pm = m2.press(onClick = { fileContentClick(m, pressed, context, f) })
    Row(modifier = pm, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        val tileColor: Color
        val tileAlpha: Float
        if (own) {
            tileColor = p.accentInk
            tileAlpha = 0.18f
        } else {
            tileColor = p.accent
            tileAlpha = 0.14f
        }
        var tile = Modifier.size(44.dp)
        var clipped = tile.clip(RoundedCornerShape(14.dp))
        val tileModifier = clipped.background(tileColor.copy(alpha = tileAlpha))
        Box(modifier = tileModifier, contentAlignment = Alignment.Center) {
            // Spinner while busy, or while the message is still being sent
            if (pressed.value || m.pending && !m.failed) {
                val spinnerColor = if (own) p.accentInk else p.accent
                Spinner(color = spinnerColor, size = 22.dp)
            } else {
                Icon(imageVector = Ic.file, contentDescription = null, tint = if (own) p.accentInk else p.accent, modifier = Modifier.size(22.dp))
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(fill = false, weight = 1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = f.name.ifBlank { "File" },
                color = fg,
                style = T.bodyB,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle is the size, then the extension in upper case: "report.pdf" gives
            // "PDF", and a name with no dot gives "FILE".
            Text(
                text = bytes(f.size) + " · " + f.name.substringAfterLast('.', "file").uppercase(),
                color = fg.copy(alpha = 0.7f),
                style = T.tiny
            )
        }
    }
}

@Composable
private fun VoiceContent(message: Message, mine: Boolean) {
    val p = p
    // ps is the player's shared state; this row counts as playing when the loaded id matches, even
    // while paused.
    val ps by VoicePlayer.state.collectAsState()
    val playing = ps.id == message.id
    val ink = if (mine) p.accentInk else p.text

    // Smooth-out the waveform fill (interpolate quickly)
    val pos = animateFloatAsState(
        if (playing) ps.progress else 0f,
        animationSpec = Motion.quick(), label = "vp"
    ).value

    // Pre-generate a stable pseudo-random bar shape from the message id
    val bars = remember(message.id) {
        // The waveform is seeded from the id's hash, so each message keeps the same 28 bars on
        // every draw and launch. Bar heights fall in [0.25, 1) of the row.
        val rnd = Random(message.id.hashCode())
        List(28) { rnd.nextFloat() * 0.75f + 0.25f }
    }

    Row(
        Modifier.padding(start = 8.dp, end = 12.dp, top = 8.dp).width(240.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Play / stop
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .background(if (mine) p.accentInk.copy(.18f) else p.accent)
                .press(
                    scale = .85f,
                    haptic = true,
                    onClick = remember(message) { { if (!message.pending) VoicePlayer.toggle(message) } }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the button while sending; a failed message shows the play icon
            // again.
            if (message.pending && !message.failed) {
                Spinner(p.accentInk, 22.dp)
            } else {
                // The play icon is nudged 2px right, the pause icon is not.
                Crossfade(playing && ps.playing, label = "pp") { isPlay ->
                    Icon(
                        if (isPlay) Ic.pause else Ic.play,
                        null,
                        Modifier.size(20.dp).graphicsLayer { if (!isPlay) translationX = 2f },
                        tint = if (mine) p.accentInk else p.text
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Waveform
            Row(
                Modifier.fillMaxWidth().height(28.dp).press(scale = 1f) { },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Bar i is filled when i/28 is below the animated position: at 0.5, bars 0 to 13
                // are filled.
                bars.forEachIndexed { i, h ->
                    val filled = (i.toFloat() / bars.size) < pos
                    Box(
                        Modifier.weight(1f).fillMaxHeight(h).clip(RoundedCornerShape(2.dp))
                            .background(if (filled) ink else ink.copy(.32f))
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val dur = message.duration
                // While loaded, the label shows the elapsed time (duration × progress) instead of
                // the total.
                Text(
                    duration(if (playing) (dur * ps.progress) else dur),
                    color = ink.copy(.75f), style = T.tiny
                )
                // Playback speed chip — shown for the message that is loaded in the player
                if (playing) {
                    // The speed reads "1×" at normal speed and shows the float otherwise, such as
                    // "1.5×"; a tap calls VoicePlayer.speed().
                    Text(
                        "  ${if (ps.speed == 1f) "1" else ps.speed}×",
                        color = ink, style = T.tiny.copy(fontWeight = FontWeight(800)),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .press(onClick = { VoicePlayer.speed() })
                            .padding(horizontal = 4.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun LinkCard(url: String, tint: Color, highlighted: Boolean) {
    // Nothing is drawn until Repo.previews holds an entry for this url; the effect asks for it
    // again whenever the url changes.
    val previews by Repo.previews.collectAsState()
    LaunchedEffect(url) { Repo.preview(url) }
    val preview = previews[url] ?: return       // nothing until a preview is fetched
    val context = LocalContext.current
    // The tap opens the url in a viewer app, and runCatching swallows the failure when no activity
    // can handle it.
    Column(
        Modifier.padding(top = 8.dp).fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tint.copy(alpha = 0.08f))
            .press(scale = 0.98f) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    ) {
        // Thumbnail, cover-cropped into a 1.91:1 frame. Skipped in low-data mode or after a failed load.
        val imgFailed = remember(preview.image) { mutableStateOf(false) }
        // imgFailed resets when the image url changes, so one failed load does not hide a new
        // preview image.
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
            // The rule bar is 62dp tall when there is a description and 44dp otherwise.
            // highlighted (my own bubble) tints it with the text colour instead of the accent.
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

// ---- Reactions sheet content (who reacted) ----
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.ReactionsSheetContent(
    rows: List<Pair<String, String>>, palette: Palette, m: Message,
    dismiss: () -> Unit, meState: State<User?>, usersState: State<Map<String, User>>
) {
    // The list is capped at 50 rows with an "and N more" line. Tapping someone else closes the
    // sheet and opens their profile; my own row does nothing.
    if (rows.isEmpty()) {
        Text("No reactions yet.", color = palette.muted, style = T.body,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp))
    }
    rows.take(50).forEach { (uid, emoji) ->
        val person = if (uid == Repo.myId) meState.value else usersState.value[uid]
        // The time shows only when reactedAt has an entry for that user.
        val whenMs = m.reactedAt[uid]?.let { ts(it) }
        val whenTxt = whenMs?.let { shortTime(it) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .press(scale = 0.98f, onClick = {
                    if (uid != Repo.myId) { dismiss(); Nav.push(Route.Profile(uid)) }
                })
                .padding(horizontal = 18.dp, vertical = 8.dp)
        ) {
            UserAvatar(person, size = 40.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                val nm = if (uid == Repo.myId) "You" else (person?.name ?: "Someone")
                Text(nm, color = palette.text, style = T.bodyB, maxLines = 1)
                if (whenTxt != null) Text(whenTxt, color = palette.muted, style = T.small)
            }
            AnimatedEmoji(emoji, size = 28.dp)
        }
    }
    if (rows.size > 50) Text("and ${rows.size - 50} more", color = palette.muted,
        style = T.small, modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp))
    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
}

private val bubbleOnMessage: (Message) -> Unit = {}
private val bubbleOnText: (String) -> Unit = {}
private val bubbleOnLayout: (LayoutCoordinates) -> Unit = {}

// State readers and setters used by the bubbles.
private fun bubbleMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun setBubbleIndex(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun reactionsFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setReactionsFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun seenFacesFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setSeenFacesFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFileContentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun bubbleMap6(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun bubbleMap7(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun bubbleMap8(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun bubbleGroupCall(state: androidx.compose.runtime.State<GroupCallState?>): GroupCallState? = state.value

private fun mediaContentFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setMediaContentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun richTextFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setRichTextFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun seenSheetMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun seenSheetNames(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun metaMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun linkCardFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setLinkCardFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun linkCardMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun albumBubbleMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun videoStillMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun fileContentFlag(state: MutableState<Boolean>): Boolean = state.value
private fun seenFacesMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun seenFacesNames(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun reactionsSheetUserMap(state: androidx.compose.runtime.State<Map<String, User>>): Map<String, User> = state.value
private fun reactionsSheetMe(state: androidx.compose.runtime.State<User?>): User? = state.value

private fun voicePlaying(state: androidx.compose.runtime.State<Playing?>): Playing? = state.value

private fun voiceProgress(state: androidx.compose.runtime.State<Number>): Float = state.value.toFloat()

private fun pollContentFraction(state: androidx.compose.runtime.State<Number>): Float = state.value.toFloat()

@Composable
private fun RichText(s: String, color: Color, useColor: Boolean, showLink: Boolean = true) {
    val pal = p
    val linkColor = when {
        useColor -> color
        pal.accent != pal.text -> if ((pal.accent.luminance() - pal.text.luminance()) * (pal.accent.luminance() - pal.text.luminance()) < 0.01f) {
            if (pal.dark) Color(0xFF8AB4FF) else Color(0xFF2747D4)
        } else pal.accent
        else -> if (pal.dark) Color(0xFF8AB4FF) else Color(0xFF2747D4)
    }
    // Texts up to 900 characters start expanded. Longer ones show their first 700 characters plus
    // "…" until Read more is tapped. The flag resets whenever the text changes.
    var expanded by remember(s) { mutableStateOf(s.length <= 900) }
    val shown = if (expanded) s else s.take(700).trimEnd() + "…"
    // Links are built over the shown text only, so matches in the hidden part get no link until
    // expanded.
    val text = remember(color, shown, linkColor) { buildAnnotatedString {
        val linkStyle = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        val mentionStyle = TextLinkStyles(SpanStyle(color = linkColor, fontWeight = FontWeight(800)))
        // Each match is tagged with its kind: u = URL, m = mention, e = e-mail, p = phone
        val all = URL_RE.findAll(shown).map { Pair(it.range, "u") } +
                MENTION_RE.findAll(shown).map { Pair(it.range, "m") } +
                EMAIL_RE.findAll(shown).map { Pair(it.range, "e") } +
                PHONE_RE.findAll(shown).map { Pair(it.range, "p") }
        // i is the end of the text already written. Matches are sorted by start and any match
        // starting before i is dropped, so overlapping matches never nest. sortedBy is stable, so
        // on a tie the order URL, mention, e-mail, phone decides which one is kept.
        var i = 0
        all.sortedBy { it.first.first }.forEach { (range, kind) ->
            // Skip matches overlapping one already linked
            if (range.first < i) return@forEach
            append(shown.substring(i, range.first))
            val value = shown.substring(range)
            when (kind) {
                "u" -> { val href = if (value.startsWith("http")) value else "https://$value"
                    withLink(LinkAnnotation.Url(href, linkStyle)) { append(value) } }
                "p" -> { val n = value.filter { it.isDigit() || it == '+' }
                    withLink(LinkAnnotation.Url("tel:$n", linkStyle)) { append(value) } }
                "e" -> withLink(LinkAnnotation.Url("mailto:$value", linkStyle)) { append(value) }
                else -> withLink(LinkAnnotation.Clickable("mention", mentionStyle) { Repo.openMention(value.removePrefix("@")) }) { append(value) }
            }
            i = range.last + 1
        }
        // The remaining tail is appended; coerceAtMost keeps substring in range when no match
        // moved i.
        append(shown.substring(i.coerceAtMost(shown.length)))
    } }
    // Short texts (8 characters or fewer) with no letters, digits or listed punctuation are drawn
    // at 28.5sp. This check uses the full text, not the shortened one.
    val emojiOnly = s.length <= 8 && s.none { it.isLetterOrDigit() } && s.isNotBlank() && s.none { it in "!?.,:;" }
    Text(text, color = color, style = if (emojiOnly) T.body.copy(fontSize = 28.5.sp, lineHeight = 33.sp) else T.body)
    if (!expanded) {
        Text("Read more",
            Modifier.padding(top = 4.dp).press { expanded = true },
            color = linkColor, style = T.small.copy(fontWeight = FontWeight(800)))
    }
    // Preview card for the first link in the text
    val firstUrl = remember(s) { URL_RE.find(s)?.value?.let { if (it.startsWith("http")) it else "https://$it" } }
    // The preview card takes the first URL in the full text, even while collapsed, and only when
    // links are enabled.
    if (firstUrl != null && showLink) LinkCard(firstUrl, color, useColor)
}

@Composable
fun SeenSheet(message: Message, group: Group?, onDismiss: () -> Unit) {
    // A group message lists readers and members who have not read it, and a direct message shows a
    // single status line or the peer.
    val p = p
    val reads by Repo.groupReads.collectAsState()
    val users by Repo.users.collectAsState()
    Sheet(onDismiss) {
        if (group != null) {
            val seen = Repo.seenBy(message, group)
            // The not-seen list leaves out me and the sender.
            val notYet = group.members.filter { it != Repo.myId && it != message.from && it !in seen }
            if (seen.isEmpty()) Text("No one yet.", modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp), color = p.muted, style = T.body)
            // Most recent readers first
            seen.sortedBy { -(reads[group.id]?.get(it) ?: 0L) }.take(25).forEach { uid ->
                val u = users[uid] ?: return@forEach
                // Readers missing from the read map show a zero time.
                val t = reads[group.id]?.get(uid) ?: 0L
                PersonRow(u, "Seen ${shortTime(t)}") { onDismiss(); Nav.push(Route.Profile(uid)) }
            }
            // Beyond 25 readers a count line replaces the rest, and the not-seen section is
            // hidden.
            if (seen.size > 25) Text("and ${seen.size - 25} more have seen it", modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp), color = p.muted, style = T.small)
            if (notYet.isNotEmpty() && seen.size <= 25) {
                SectionLabel("Not seen yet")
                notYet.take(25).forEach { uid ->
                    val u = users[uid] ?: return@forEach
                    val t = reads[group.id]?.get(uid)
                    // A member with a positive last-read time gets that time; others are shown as
                    // never having opened the chat.
                    val line = if (t != null && t > 0) "Last read the chat ${shortTime(t)}" else "Hasn’t opened the chat yet"
                    PersonRow(u, line) { onDismiss(); Nav.push(Route.Profile(uid)) }
                }
            }
        } else {
            // A direct message has three states: received by me, mine and unread (delivered or
            // only sent), or mine and read, which shows the peer with the read time.
            val peer = if (message.from == Repo.myId) message.to else message.from
            if (message.from != Repo.myId) {
                Text("You’ve seen this message.", modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp), color = p.muted, style = T.body)
            } else if (message.readAt == null) {
                Text(if (message.deliveredAt != null) "Delivered, not seen yet." else "Sent, not seen yet.", modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp), color = p.muted, style = T.body)
            } else {
                users[peer]?.let {
                    PersonRow(it, "Seen ${shortTime(ts(message.readAt))}") { onDismiss(); Nav.push(Route.Profile(peer)) }
                }
            }
        }
        Text("People who turned off read receipts aren’t shown.", modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp), color = p.faint, style = T.tiny)
    }
}

@Composable
private fun VideoStill(ref: FileRef, modifier: Modifier, visible: Boolean = true) {
    // The still is taken from the first source available: an existing local poster file, then the
    // server poster (skipped in low-data mode), then a frame made by Stills. Stills.want is called
    // only when there is neither a local nor a server poster and visible is true, so in low-data
    // mode a video with a server poster shows no still here.
    val local = ref.localPoster.takeIf { it.isNotEmpty() && File(it).exists() }
    val stored by Stills.ready.collectAsState()
    LaunchedEffect(ref.id, ref.poster, visible) {
        if (local == null && ref.poster.isEmpty() && visible) Stills.want(ref.id)
    }
    if (local != null) AsyncImage(model = File(local), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    else if (ref.poster.isNotEmpty() && !Repo.lowData()) AsyncImage(model = Api.fileUrl(ref.poster), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    else stored[ref.id]?.let { AsyncImage(model = File(it), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
}

// Cells per row for an album of n items: small counts get fixed layouts, larger ones
// lead with the remainder and fill the rest with rows of three.
private fun albumRows(n: Int): List<Int> = when {
    n <= 2 -> listOf(n)
    n == 3 -> listOf(1, 2)
    n == 4 -> listOf(2, 2)
    else -> {
        // Extra items lead the first row: 5 gives [2, 3], 6 gives [3, 3] and 7 gives [1, 3, 3].
        // The counts always add up to n.
        val first = if (n % 3 == 0) 3 else n % 3
        listOf(first) + List((n - first) / 3) { 3 }
    }
}

// Starts loading the file unless a load is already running or the message is still pending.
private fun fileContentClick(message: Message, loading: MutableState<Boolean>, context: Context, ref: FileRef) {
    if (!loading.value && !message.pending) {
        loading.value = true
        // The open runs in Repo.scope rather than a composition scope, so it carries on even if
        // the bubble leaves the screen.
        Repo.scope.launch { openFileContent(context, ref, loading) }
    }
}

// Toggles option id; multi-choice polls add or remove it, single-choice polls replace the selection.
private fun pollVote(message: Message, poll: Poll, hasMe: Boolean, ids: List<Int>, id: Int) {
    if (message.pending) return
    // In a multi-choice poll, tapping a picked option removes it ([0, 2] minus 2 gives [0]) and
    // tapping another adds it. In a single-choice poll, tapping my current option clears my vote,
    // and tapping any other replaces it with [id].
    val target = if (poll.multi) if (hasMe) ids - id else ids + id else if (hasMe) emptyList() else listOf(id)
    Repo.vote(message, target)
}

// Faces of the people who have seen a message, with a sheet listing them.
// readers, when given, replaces the list derived from the message.
@Composable
private fun SeenFaces(message: Message, group: Group?, readers: List<String>? = null) {
    // The faces fade and expand in once at least one reader exists. The sheet flag is shared with
    // seenFacesContent, which sets it on tap.
    val palette = p
    val groupReads by Repo.groupReads.collectAsState()
    val users = Repo.users.collectAsState()
    // Read the group's entry so this recomposes when the group's read set changes.
    group?.let { groupReads[it.id] }
    // A direct message counts its recipient as the only reader once readAt is set.
    val seen = readers ?: when {
        group != null -> Repo.seenBy(message, group)
        message.readAt != null -> listOf(message.to)
        else -> emptyList()
    }
    val sheetState = remember { mutableStateOf(false) }
    var sheet by sheetState
    AnimatedVisibility(seen.isNotEmpty(), enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
        seenFacesContent(sheetState, seen, palette, users)
    }
    if (sheet) SeenSheet(message, group) { sheet = false }
}

private fun callCardStart(target: String, call: CallInfo) {
    Calls.start(target, call.video)
}

// Rethrows the given throwable unchanged, typed as any throwable the caller needs.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}

// ── Gestures ────────────────────────────────────────────────────────────────
// How far a bubble slides to show its actions, and the vertical step between them.
internal val SWIPE_OPEN = 72.dp
internal val SWIPE_GAP = 44.dp

// The actions a sideways swipe offers on a message: reply, forward, copy.
private fun swipeActs(ctx: Context, ms: List<Message>, reply: () -> Unit, forward: () -> Unit): List<SwipeAct> {
    // The actions use the last message of the list. Copy is offered only for unencrypted messages
    // with non-blank text, and it labels the clipboard entry with the platform's "copy" string.
    val m = ms.lastOrNull() ?: return emptyList()
    val text = Repo.plain.value[m.id] ?: m.text
    return listOfNotNull(
        SwipeAct(Ic.undo, "Reply", reply),
        SwipeAct(Ic.share, "Forward", forward),
        if (text.isNotBlank() && m.enc == null) SwipeAct(Ic.copy, "Copy") { copyText(text, ctx.getString(android.R.string.copy)) } else null,
    )
}

// The drag surface of a bubble row; disabled rows take no drag.
@Composable
private fun swipeArea(modifier: Modifier, ctl: SwipeCtl, enabled: Boolean, reply: () -> Unit, acts: List<SwipeAct>): Modifier {
    if (!enabled) return modifier
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The pointerInput block is keyed only on ctl and keeps running across recompositions. These
    // state holders let it see the latest actions and reply callback without restarting a drag in
    // progress.
    val actsNow = rememberUpdatedState(acts)
    val replyNow = rememberUpdatedState(reply)
    return modifier.pointerInput(ctl, swipeAreaHandler(ctl, scope, actsNow, replyNow, haptic))
}

// The bubble follows the drag; past the open width the picked action shows beside it.
private fun Modifier.swipeShow(ctl: SwipeCtl, acts: List<SwipeAct>): Modifier = composed {
    val t = p
    // The bubble moves by ctl.x. The dot is drawn only for a rightward drag, halfway into the gap
    // behind the bubble, and its alpha ramps with x over the open width (at 36dp it is half). It
    // reaches full strength (0.9) once an action is picked or when there are no actions, and stays
    // at 0.4 otherwise.
    graphicsLayer { translationX = ctl.x }.drawBehind {
        val open = SWIPE_OPEN.toPx()
        if (ctl.x <= 0f) return@drawBehind
        val r = 14.dp.toPx()
        val a = (ctl.x / open).coerceIn(0f, 1f)
        drawCircle(t.accent.copy(alpha = a * if (acts.isEmpty() || ctl.pick >= 0) 0.9f else 0.4f), r,
            androidx.compose.ui.geometry.Offset(-ctl.x / 2f, size.height / 2f))
    }
}

// Double tap reacts with a heart; long press and tap run the given actions.
@Composable
private fun Modifier.doubleTapHeart(m: Message, tap: () -> Unit, long: () -> Unit): Modifier {
    val cur = rememberUpdatedState(m)
    val longNow = rememberUpdatedState(long)
    val tapNow = rememberUpdatedState(tap)
    // The gesture is keyed on the message id. The updated states let the handler call the current
    // tap and long-press lambdas and read the current message without restarting.
    return pointerInput(m.id, doubleTapHeartHandler(cur, longNow, tapNow))
}

// Delivery state of my message: clock while sending, one tick sent, two delivered, two bold read.
@Composable
private fun Ticks(m: Message, color: Color) {
    // Ticks are chosen in order: failed, pending, sent (neither delivered nor read), then two
    // checks offset 4dp. Delivered checks are drawn at 60% alpha and read checks at full strength.
    when {
        m.failed -> Icon(Ic.alert, "Not sent", Modifier.fillMaxSize(), tint = p.danger)
        m.pending -> Icon(Ic.clock, "Sending", Modifier.fillMaxSize(), tint = color)
        m.readAt == null && m.deliveredAt == null -> Icon(Ic.check, "Sent", Modifier.fillMaxSize(), tint = color)
        else -> Box(Modifier.fillMaxSize()) {
            val c = if (m.readAt != null) color else color.copy(alpha = color.alpha * 0.6f)
            Icon(Ic.check, null, Modifier.fillMaxSize().padding(end = 4.dp), tint = c)
            Icon(Ic.check, if (m.readAt != null) "Read" else "Delivered", Modifier.fillMaxSize().padding(start = 4.dp), tint = c)
        }
    }
}

// Reaction chips under a bubble, most used first: a tap toggles mine, a long press lists who
// reacted. A count that grew since the bubble was first drawn pops in.
@Composable
private fun Reactions(m: Message, alignEnd: Boolean, previous: Map<String, Int>) {
    val t = p
    var sheet by remember { mutableStateOf(false) }
    if (sheet) ReactionsSheet(m) { sheet = false }
    Row(Modifier.padding(start = if (alignEnd) 0.dp else 4.dp, top = 3.dp, end = if (alignEnd) 4.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Chips are sorted by count. Each chip's Animatable is keyed on its emoji and count, so a
        // count above the snapshot starts at 0.4 and springs to 1, while unchanged ones stay at 1.
        m.reactions.entries.sortedByDescending { it.value.size }.forEach { (emoji, who) ->
            val grew = who.size > (previous[emoji] ?: 0)
            val scale = remember(emoji, who.size) { Animatable(if (grew) 0.4f else 1f) }
            LaunchedEffect(emoji, who.size) { if (grew) scale.animateTo(1f, Motion.pop()) }
            Row(Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                .clip(RoundedCornerShape(50))
                .background(if (Repo.myId in who) t.accent.copy(alpha = 0.22f) else t.card)
                .press(long = { sheet = true }) { if (!m.pending && !m.deleted) Repo.react(m, emoji) }
                .padding(horizontal = 7.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically) {
                AnimatedEmoji(emoji, 16.dp)
                if (who.size > 1) Text(" ${who.size}", color = t.text, style = T.tiny.copy(fontWeight = FontWeight(700)))
            }
        }
    }
}

/** Lists who reacted to a message with which emoji. */
@Composable
fun ReactionsSheet(m: Message, onDismiss: () -> Unit) {
    // Each (user, emoji) pair becomes a row, so someone who reacted with two emojis appears twice.
    // The sheet title counts rows.
    val me = Repo.me.collectAsState()
    val users = Repo.users.collectAsState()
    // Newest first; reactions without a time sort last.
    val rows = m.reactions.flatMap { (emoji, who) -> who.map { it to emoji } }
        .sortedByDescending { m.reactedAt[it.first]?.let(::ts) ?: 0L }
    Sheet(onDismiss, if (rows.size == 1) "1 reaction" else "${rows.size} reactions") {
        ReactionsSheetContent(rows, p, m, onDismiss, me, users)
    }
}
