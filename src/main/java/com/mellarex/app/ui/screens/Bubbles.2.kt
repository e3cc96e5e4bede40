package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.AnimatedEmoji
import com.mellarex.app.ui.Emoji
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Overlay
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

// A chat bubble: avatar gutter, corners that tighten inside a same-sender run,
// reply quote, reactions row. Outgoing = brush, incoming = solid surface.
@Composable
fun Bubble(
    m: Message, chat: String, group: Group?, isFirstInRun: Boolean, showAvatar: Boolean,
    fresh: Boolean, onReply: (Message) -> Unit, onMenu: (Message) -> Unit,
    onSwipe: (Message) -> Unit = {}, modifier: Modifier = Modifier,
    onMention: (String) -> Unit = {}, showSeenFaces: Boolean = false,
    seenBy: List<User>? = null, onPositioned: (LayoutCoordinates) -> Unit = {},
) {
    val C = p
    // Call messages skip all bubble layout, gestures and animation.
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
            // If the text has no "story " part, substringAfter returns the whole text.
            val verb = m.text.substringAfter("story ").trim()
            Row(Modifier
                .clip(RoundedCornerShape(50))
                .background(C.card.copy(alpha = C.card.alpha * .85f))
                .then(if (s != null) Modifier.press { Nav.showMyStory(s) } else Modifier)
                .padding(start = 14.dp, end = if (openRoom) 5.dp else 14.dp, top = 5.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Only my own reaction to someone else's story is reworded. Every other note shows
                // its text as sent.
                val t = if (m.story != null && m.from == Repo.myId) "You reacted to their story $verb"
                    else m.text.removeSuffix(" · tap Join")
                Text(t, color = if (s != null) C.accent else C.muted, style = T.small)
                if (s != null) Icon(Ic.play, null, Modifier.padding(start = 6.dp).size(14.dp), tint = C.accent)
                if (openRoom) {
                    val video = m.text.contains("video call")
                    Text("Join", color = Color.White, style = T.small.copy(fontWeight = FontWeight(800)),
                        modifier = Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50)).background(C.ok)
                            .press { GroupCalls.join(video, chat) }
                            .padding(horizontal = 12.dp, vertical = 4.dp))
                }
            }
        }
        // System notes stop here, so they never get swipe, menu or entry animation.
        return
    }
    val mine = m.from == Repo.myId
    val users by Repo.users.collectAsState()
    val plain by Repo.plain.collectAsState()
    val tr by Repo.translated.collectAsState()
    val text = if (m.deleted) "" else if (m.enc == null) m.text else plain[m.id].orEmpty()
    // Only a plain text message with no reply and no translation can become a big emoji. The keys
    // list exactly those inputs, so it is recomputed only when one of them flips. Null means a
    // normal bubble.
    val emo = remember(text, m.kind, m.deleted, m.replyTo == null, tr[m.id] == null) {
        if (m.kind == "text" && !m.deleted && m.replyTo == null && tr[m.id] == null) Emoji.onlyEmoji(text) else null
    }
    // Bumped to replay the emoji animation.
    var startDone by remember { mutableIntStateOf(0) }
    // Reaction counts are captured once per message key (cid, or id when cid is empty). Later
    // changes to m.reactions do not refresh this map until that key changes.
    val shown = remember(m.cid.ifEmpty { m.id }) { m.reactions.mapValues { (_, v) -> v.size } }
    val u = users[m.from]
    val media = (m.kind == "image" || m.kind == "video") && !m.deleted
    // A fresh message starts at 0 so it animates in; anything else starts settled at 1. It shares
    // the key with the effect below, so recomposition does not replay the entry.
    val enter = remember(m.cid.ifEmpty { m.id }) { Animatable(if (fresh) 0f else 1f) }
    LaunchedEffect(m.cid.ifEmpty { m.id }) { if (fresh) enter.animateTo(1f, Motion.pop()) }

    val big = 22.dp; val small = 7.dp
    // Corner order is topStart, topEnd, bottomEnd, bottomStart. The sender-side top corner is only
    // rounded fully on the first bubble of a run, and the sender-side bottom corner stays tight as
    // the tail.
    val corners = if (mine)
        listOf(big, if (isFirstInRun) big else small, small, big)
    else listOf(if (isFirstInRun) big else small, big, big, small)
    val shape = RoundedCornerShape(corners[0], corners[1], corners[2], corners[3])
    // With waylines on, incoming bubbles are drawn slightly translucent.
    val bg = if (mine) C.outBrush else SolidColor(if (C.waylines) C.bubbleIn.copy(.9f) else C.bubbleIn)
    val ink = if (mine) C.bubbleOutInk else C.text

    // One gesture surface: swipe for the quick reply.
    // Pending/deleted messages get no gestures.
    val swipe = remember { SwipeCtl() }
    // This is built for every message. Whether it applies is decided where it is attached, by the
    // pending and deleted flags.
    val swipeGesture = swipeActs(LocalContext.current, listOf(m), { onReply(m) }, { onSwipe(m) })

    // Stacked bubbles of one run sit 1.5dp apart, and a new run starts 6dp down. Entry runs from
    // enter 0 (alpha 0, scale .8, 18px lower) to 1. At .5 that is scale .9 and 9px lower. Settled
    // bubbles skip the layer changes entirely.
    Row(swipeArea(modifier.fillMaxWidth().padding(top = if (isFirstInRun) 6.dp else 1.5.dp),
            swipe, !m.pending && !m.deleted, { onReply(m) }, swipeGesture)
        .graphicsLayer { if (enter.value < 1f) { alpha = enter.value; val s = .8f + .2f * enter.value; scaleX = s; scaleY = s; translationY = (1f - enter.value) * 18f } },
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom) {

        // The 36dp gutter is kept even when the avatar is hidden, so every incoming bubble of a
        // group run lines up.
        if (group != null && !mine) {
            Box(Modifier.width(36.dp), contentAlignment = Alignment.TopStart) {
                if (showAvatar) UserAvatar(u, 30.dp, Modifier.press { Nav.push(Route.Profile(m.from)) })
            }
        }

        // The column shrinks to its content but never grows past 300dp or pushes the row wider.
        Column(Modifier
            .widthIn(max = 300.dp)
            .weight(1f, fill = false),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {

            // For bare media the sender header moves into the media itself instead of its own row.
            val bareMedia = media && m.text.isBlank() && m.replyTo == null
            // An emoji-only message, or captionless media that isn't a reply,
            // has no bubble behind it.
            Column(doubleTapHeart(swipeShow(Modifier.onGloballyPositioned(onPositioned), swipe,
                    if (m.pending || m.deleted) emptyList() else swipeGesture)
                .clip(shape)
                .background(if (bareMedia || emo != null) SolidColor(Color.Transparent) else bg)
                .then(if (C.prism && !mine && emo == null) Modifier.border(1.dp, C.glassLine, shape) else Modifier)
                .then(if (m.failed) Modifier.border(2.dp, C.danger, shape) else Modifier)
                .graphicsLayer { if (m.pending) alpha = .6f },
                m, { if (emo != null) startDone++ else if (!media) onMenu(m) }, { onMenu(m) })
                .animateContentSize(Motion.soft()),
                horizontalAlignment = Alignment.Start) {
            // Name and role show only on the first incoming bubble of a run in a group. The owner
            // is labelled before any admin check.
            val header = if (group != null && !mine && isFirstInRun) {
                val nm = u?.name ?: "…"
                val role = when { group.owner == m.from -> "Owner"; m.from in group.admins -> "Admin"; else -> null }
                nm to role
            } else null
            // Bare media gets no header row here; the same pair is passed to MediaContent below.
            if (header != null && !bareMedia) Row(Modifier.padding(start = 14.dp, end = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                val nm = u?.name ?: "…"
                Text(nm, color = hueColor(u?.hue ?: 0, C.dark, 0.6f, if (C.dark) 0.68f else 0.42f),
                    maxLines = 1, style = T.small.copy(fontWeight = FontWeight(800)))
                val role = header.second
                if (role != null) Text(role, color = C.muted, style = T.tiny.copy(fontSize = 10.sp),
                    modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(6.dp)).background(C.card2).padding(horizontal = 5.dp, vertical = 1.dp))
            }
            if (m.replyTo != null) ReplyQuote(m.replyTo!!, mine, users, plain[m.replyTo!!.id]) {
                if (m.replyTo!!.kind == "story") {
                    // Open that exact story, unless it has expired.
                    val live = Repo.stories.value.stories.any { s -> s.id == m.replyTo!!.id }
                    if (live) Nav.overlay.value = Overlay.Stories(listOf(m.replyTo!!.from), 0, m.replyTo!!.id)
                    else Repo.toast("This story has expired")
                } else onMention(m.replyTo!!.id)
            }
            when {
                m.deleted -> Text("Message deleted", Modifier.padding(start = 14.dp, end = 14.dp, top = 9.dp, bottom = 9.dp),
                    color = ink.copy(alpha = .7f), style = T.body.copy(fontStyle = FontStyle.Italic))
                // This branch runs when the text is encrypted and no plaintext exists for this id.
                // In that case body below is empty, so no text row is drawn.
                m.enc != null && plain[m.id] == null -> {
                    // Encrypted text with no plaintext on this device: say why and what to do.
                    Row(Modifier.padding(start = 14.dp, end = 14.dp, top = 9.dp, bottom = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Ic.lock, null, Modifier.size(15.dp), tint = ink.copy(alpha = .8f))
                        Spacer(Modifier.width(6.dp))
                        Text("Encrypted message · open it on the phone that has the key",
                            color = ink.copy(alpha = .8f), style = T.small.copy(fontStyle = FontStyle.Italic))
                    }
                }
                m.kind == "image" || m.kind == "video" -> MediaContent(m, mine, if (bareMedia) header else null,
                    u?.hue ?: 0, corners, m.replyTo == null && header == null)
                m.kind == "voice" -> VoiceContent(m, mine)
                m.kind == "file" -> FileContent(m, mine)
                m.kind == "poll" -> PollContent(m, mine)
            }
            val body = if (m.deleted) "" else if (m.enc == null) m.text else plain[m.id].orEmpty()
            val translated = tr[m.id]
            // The shared card is only used when m.group is set. Otherwise a shared message falls
            // through to the text branches.
            if (m.shared != null && !m.deleted && m.group) SharedCard(m, chat, group, ink, mine)
            else if (emo != null) Column(Modifier.padding(top = 2.dp, bottom = 2.dp),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                // One emoji sits big; a pair or a trio is sized to stay onscreen together.
                val size = when (emo.size) { 1 -> 120.dp; 2 -> 88.dp; else -> 72.dp }
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    emo.forEach { g ->
                        AnimatedEmoji(g, size, replay = startDone)
                    }
                }
                Meta(m, mine, C.muted, Modifier.padding(top = 2.dp)
                    .clip(RoundedCornerShape(50)).background(C.floating.copy(alpha = .9f)).padding(horizontal = 8.dp, vertical = 2.dp))
            }
            else if (body.isNotBlank() && m.kind != "poll") Column(Modifier.padding(start = 14.dp, end = 12.dp, top = 7.dp, bottom = 7.dp)) {
                // A translation, when present, replaces the original text rather than appearing
                // beside it.
                RichText(translated ?: body, ink, mine, m.enc == null)
                AnimatedVisibility(visible = translated != null,
                    enter = expandVertically() + fadeIn()) {
                    Text("Translated", Modifier.padding(top = 2.dp), color = ink.copy(alpha = .6f), style = T.tiny)
                }
                Meta(m, mine, ink, Modifier.align(Alignment.End))
            } else if (media && !m.deleted && m.text.isBlank()) {
                // Bare media: no meta row here.
            } else Meta(m, mine, ink, Modifier.align(Alignment.End).padding(start = 12.dp, end = 12.dp, bottom = 7.dp))
            }

            if (m.reactions.isNotEmpty())
                Reactions(m, mine, shown)
            // Seen faces appear on my own messages anywhere, and on any message in a group.
            if (showSeenFaces && (mine || group != null)) SeenFaces(m, group, seenBy)
        }
    }
}
