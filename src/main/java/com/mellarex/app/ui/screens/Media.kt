/*
 * Full-screen viewers for chat media and for stories. MediaViewer reads the chat's messages from
 * Repo and keeps the image and video messages that still have a file. It pages through them,
 * wrapping each page in Zoomable, which handles pinch, pan, double-tap and swipe-down dismissal.
 * StoryViewer steps through each owner's stories with a progress Animatable, which a timer drives
 * for photos and the video's own reports drive for videos; next and prev move within an owner and
 * then to the neighbouring owner with a cube turn. Reactions go into a shared SnapshotStateList
 * that FlyingEmojis animates and drains. Either viewer closes by setting Nav.overlay to null.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mellarex.app.data.Api
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Repo
import com.mellarex.app.data.StoryMusic
import com.mellarex.app.data.User
import com.mellarex.app.data.fullTime
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.MusicCredit
import com.mellarex.app.ui.MusicPill
import com.mellarex.app.ui.MusicPlayer
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.p
import com.mellarex.app.ui.SecureWhile
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThumbImage
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import kotlin.math.sin

/** Full-screen photo/video pager for one chat; tap toggles the chrome. */
@Composable
fun MediaViewer(chat: String, messageId: String) {
    // Messages are keyed by chat id, so items below is rebuilt on every recomposition that follows
    // a message change.
    val chatMsgs by Repo.msgs.collectAsState()
    val secret = Repo.isSecretChat(chat)
    // A group that is missing from the map counts as not private.
    val isPrivate = secret || Repo.groups.collectAsState().value[chat]?.isPrivate == true
    // Block screenshots in private chats and in chats that hold encrypted messages.
    SecureWhile(isPrivate || chatMsgs[chat]?.any { it.enc != null } == true)
    val users by Repo.users.collectAsState()
    // Visual media that still has a file behind it.
    val items = (chatMsgs[chat] ?: emptyList()).filter { (it.kind == "image" || it.kind == "video") && !it.deleted && it.file != null }
    // indexOfFirst gives -1 when the requested message is no longer among items, and maxOf turns
    // that into the first page; e.g. items [a, b, c] with messageId gone opens at a.
    val start = maxOf(items.indexOfFirst { it.id == messageId }, 0)
    // Nothing left to show: close instead of building an empty pager.
    if (items.isEmpty()) { Nav.overlay.value = null; return }
    // initialPage is only used when the state is first created, while the pageCount lambda reads
    // the current list size each time it is asked.
    val pager = rememberPagerState(initialPage = start, pageCount = { items.size })
    // Toggled by taps in Zoomable and in FullVideo; it controls both the top bar and the caption.
    var chrome by remember { mutableStateOf(true) }
    val ctx = LocalContext.current

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Keeping one neighbour composed on each side lets the next image load before a swipe, and
        // keying by message id keeps each page's zoom state with its message if the list shifts.
        HorizontalPager(pager, Modifier.fillMaxSize(), beyondViewportPageCount = 1, key = { items[it].id }) { page ->
            val m = items[page]
            val ref = m.file!!   // non-null by the filter above
            Zoomable(onDismiss = { Nav.overlay.value = null }, onTap = { chrome = !chrome }) {
                if (m.kind == "image") {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The thumbnail sits underneath at 0.6 alpha as a placeholder until the
                        // full image covers it.
                        if (ref.thumb.isNotEmpty()) ThumbImage(ref.thumb, Modifier.fillMaxWidth().graphicsLayer { alpha = 0.6f })
                        // A local copy is used only when its path is non-empty and the file
                        // exists, otherwise the server URL from Api.fileUrl.
                        AsyncImage(if (ref.local.isNotEmpty() && File(ref.local).exists()) File(ref.local) else Api.fileUrl(ref.id),
                            null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    }
                } else {
                    // Only the current page composes FullVideo, so at most one video runs and
                    // neighbours show a thumbnail; in secret chats the save action passed is null.
                    if (pager.currentPage == page) FullVideo(srcOf(ref), ref.start, ref.end, if (secret) null else ({ saveToPhone(ctx, m) })) { chrome = !chrome }
                    else if (ref.thumb.isNotEmpty()) ThumbImage(ref.thumb, Modifier.fillMaxSize())
                }
            }
        }
        // top bar
        val cur = items.getOrNull(pager.currentPage)
        // getOrNull above yields null if the current page index falls outside a shrunken list,
        // which hides the bar.
        AnimatedVisibility(chrome && cur != null, enter = fadeIn(), exit = fadeOut()) {
            Row(
                Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(0.6f), Color.Transparent)))
                    .statusBarsPadding().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconBtn(Ic.close, { Nav.overlay.value = null }, tint = Color.White, bg = Color.White.copy(0.14f))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    // Shows "You" for your own messages, otherwise the sender's name, or an empty
                    // string when the sender is unknown.
                    Text(if (cur?.from == Repo.myId) "You" else users[cur?.from]?.name ?: "", style = T.bodyB, color = Color.White)
                    // On the third of five items this reads "3 of 5" after the timestamp.
                    Text("${fullTime(ts(cur?.createdAt))}  ·  ${pager.currentPage + 1} of ${items.size}", style = T.small, color = Color.White.copy(0.75f))
                }
                // Saving is not offered in secret chats, matching the null save action given to
                // FullVideo.
                if (!secret)
                    IconBtn(Ic.download, { cur?.let { saveToPhone(ctx, it) } }, tint = Color.White, bg = Color.White.copy(0.14f), contentDescription = "Save")
            }
        }
        // caption, decrypted when a plain copy is available
        if (chrome && cur != null && cur.text.isNotBlank()) {
            // Uses the plain copy stored under the message id when there is one, else the stored
            // text.
            Text(
                Repo.plain.value[cur.id] ?: cur.text,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.7f))))
                    .navigationBarsPadding().padding(horizontal = 20.dp, vertical = 36.dp),
                style = T.body, color = Color.White
            )
        }
    }
}

/** Stories of each owner in turn, oldest first; tap the sides to step, hold to pause, drag down to close. */
@Composable
fun StoryViewer(owners: List<String>, startIndex: Int, startId: String? = null) {
    // Used when the last story ends, after a long enough drag down, by the close button and when
    // there is nothing to show.
    fun close() { Nav.overlay.value = null }

    val stories by Repo.stories.collectAsState()
    val users by Repo.users.collectAsState()
    // startIndex is clamped into the owners list; with no owners it becomes 0, owner is null and
    // the viewer closes below.
    var who by remember { mutableIntStateOf(startIndex.coerceIn(0, maxOf(owners.size - 1, 0))) }
    val owner = owners.getOrNull(who)
    // Only the current owner's stories, ordered by their parsed creation time.
    val items = stories.stories.filter { it.owner == owner }.sortedBy { ts(it.createdAt) }
    // Open at the requested story if it is still there, else at the first unseen one.
    var idx by remember(owner) {
        // Keyed on owner, so moving to another owner recomputes it; e.g. startId not found and
        // every story seen gives -1, which coerceAtLeast turns into 0.
        mutableIntStateOf((startId?.let { id -> items.indexOfFirst { it.id == id }.takeIf { it >= 0 } } ?: items.indexOfFirst { !it.seen }).coerceAtLeast(0))
    }
    // Shared with FlyingEmojis, which removes each entry once its animation finishes.
    val flights = remember { mutableStateListOf<Flight>() }
    var paused by remember { mutableStateOf(false) }                     // press-and-hold to pause
    var showViews by remember { mutableStateOf(false) }                  // "Viewed by" sheet
    var askDelete by remember { mutableStateOf(false) }                  // delete-your-story confirm
    var credit by remember { mutableStateOf<StoryMusic?>(null) }         // music credit card
    // A fresh Animatable per story, so each starts at 0; the story id is part of the key so a
    // deletion that leaves idx unchanged still restarts.
    val progress = remember(owner, idx, items.getOrNull(idx)?.id) { Animatable(0f) }
    // Downward drag offset in pixels, never negative, used for swipe-to-close.
    val drag = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Snapped to 1 or -1 and animated back to 0; multiplied by 25 it gives the Y rotation below.
    val cube = remember { Animatable(0f) }                                // cube turn between owners

    // Order: the owner's next story, else the next owner with a cube turn, else close. The new
    // owner's position comes from remember(owner) above.
    fun next() {
        if (idx < items.size - 1) { idx = idx + 1; return }
        if (who < owners.size - 1) {
            scope.launch { cube.snapTo(1f); cube.animateTo(0f, Motion.snappy()) }
            who = who + 1
            return
        }
        close()
    }

    // At the first story of the first owner this does nothing; stepping back to an owner opens at
    // its startId match or first unseen story, not its last one.
    fun prev() {
        if (idx > 0) { idx = idx - 1; return }
        if (who > 0) {
            scope.launch { cube.snapTo(-1f); cube.animateTo(0f, Motion.snappy()) }
            who = who - 1
        }
    }

    // The LaunchedEffect closes once, and the early return keeps the rest of the screen from being
    // built with no story.
    if (owner == null || items.isEmpty()) {
        LaunchedEffect(Unit) { close() }
        return
    }
    // The clamp keeps idx usable if stories are removed while one is showing.
    val s = items[idx.coerceIn(0, items.size - 1)]
    // Runs once per story id, marking it viewed.
    LaunchedEffect(s.id) { Repo.viewStory(s) }
    val music = s.music
    val player by MusicPlayer.state.collectAsState()
    var reply by remember(owner) { mutableStateOf("") }
    var focused by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // Anything open on top of the story, or typing a reply, holds the show.
    val hold = paused || showViews || credit != null || askDelete || focused

    // Each story starts its own music at its start offset, or stops whatever the previous story
    // was playing.
    LaunchedEffect(s.id) { if (music != null) MusicPlayer.play(music.url, music.start) else MusicPlayer.stop() }
    // Runs on every change of hold, so music pauses and resumes together with the story.
    LaunchedEffect(hold) { if (music != null) { if (hold) MusicPlayer.pause() else MusicPlayer.resume() } }
    // The player is released when the viewer leaves composition.
    DisposableEffect(Unit) { onDispose { MusicPlayer.release() } }
    // Photos run on a timer (longer with music); videos report their own progress.
    LaunchedEffect(s.id, hold) {
        // Videos move progress through onProgress and advance through onEnded instead.
        if (s.kind == "video") return@LaunchedEffect
        // stop freezes the bar where it is; when hold clears, this effect restarts and continues
        // from that value.
        if (hold) { progress.stop(); return@LaunchedEffect }
        // Give the music up to 3 s to start (or fail) before the timer runs.
        if (music != null && progress.value == 0f) withTimeoutOrNull(3000L) { storyViewerAwaitPlayback() }
        val total = if (music != null) 15000 else 5000
        // The duration covers only the remaining fraction; e.g. a photo with music held at 0.4
        // resumes with 0.6 × 15000 = 9000 ms.
        progress.animateTo(1f, tween(((1f - progress.value) * total).toInt(), easing = LinearEasing))
        // Reached only when the animation completes; if the story or hold changes first, the
        // coroutine is cancelled and next is skipped.
        next()
    }

    val mine = owner == Repo.myId
    // Falls back to the people map that comes with the stories when the user is not in the users
    // map.
    val user = users[owner] ?: stories.people[owner]
    if (mine && s.reactions.isNotEmpty()) {
        // Replay viewers' reactions as the progress passes the moment they were sent.
        val played = remember(s.id) { HashSet<Int>() }
        LaunchedEffect(s.id) {
            // r.at is compared with the progress fraction (0 to 1), the same value stored when a
            // reaction is sent at 348, so reactions replay at the point they were made.
            snapshotFlow { progress.value }.collect { p ->
                s.reactions.forEachIndexed { i, r -> if (r.at <= p && played.add(i)) flights.add(Flight(r.emoji, r.from)) }
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .graphicsLayer {
                translationY = drag.value
                // The story shrinks as it is dragged, up to 15%; e.g. a 300 px drag gives k = 0.9,
                // and 450 px or more gives 0.85.
                val k = 1f - (drag.value / 3000f).coerceIn(0f, 0.15f)
                scaleX = k; scaleY = k
                rotationY = cube.value * 25f
                // The camera distance scales with density so the cube turn looks the same at any
                // screen density.
                cameraDistance = density * 12f
            }
            .pointerInput(owner) {
                // drag down to close
                detectVerticalDragGestures(
                    onDragStart = { paused = true },
                    onDragEnd = {
                        paused = false
                        if (drag.value > size.height / 5f) close() else scope.launch { drag.animateTo(0f) }
                    },
                    onDragCancel = { paused = false; scope.launch { drag.animateTo(0f) } }
                ) { _, dy -> scope.launch { drag.snapTo((drag.value + dy).coerceAtLeast(0f)) } }
            }
            .pointerInput(owner, idx) {
                // Restarted per owner and story. A tap while the reply field is focused only
                // clears focus; otherwise the left third goes back and the rest goes forward.
                detectTapGestures(
                    onPress = { paused = true; tryAwaitRelease(); paused = false },
                    onTap = { o ->
                        if (focused) focus.clearFocus()
                        else if (o.x < size.width / 3f) prev() else next()
                    }
                )
            }
    ) {
        // The thumbnail stays behind the media as a placeholder while it loads.
        if (s.file.thumb.isNotEmpty()) ThumbImage(s.file.thumb, Modifier.fillMaxSize())
        // key(s.id) drops and recreates the player or image per story, so no playback state
        // carries over.
        key(s.id) {
            if (s.kind == "video") {
                // It plays only while nothing holds the story, and is muted when the story has its
                // own music so the two do not overlap.
                Video(Api.fileUrl(s.file.id), Modifier.fillMaxSize(), s.file.start, s.file.end, !hold,
                    muted = music != null,
                    onProgress = { p -> scope.launch { progress.snapTo(p) } },
                    onEnded = { next() })
            } else AsyncImage(Api.fileUrl(s.file.id), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        Column(
            Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(0.55f), Color.Transparent))).statusBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            // one progress segment per story
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items.forEachIndexed { i, _ ->
                    Box(Modifier.weight(1f).height(3.dp).clip(CircleShape).background(Color.White.copy(0.3f))) {
                        // Earlier segments are full, the current one follows progress, and later
                        // ones are empty.
                        Box(Modifier.fillMaxWidth(if (i < idx) 1f else if (i == idx) progress.value else 0f).height(3.dp).background(Color.White))
                    }
                }
            }
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(user, 38.dp)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(if (mine) "Your story" else user?.name ?: "", style = T.bodyB, color = Color.White)
                    Text(shortTime(ts(s.createdAt)), style = T.tiny, color = Color.White.copy(0.75f))
                }
                if (mine) {
                    // Trash: paused while the confirm is open.
                    IconBtn(Ic.trash, { paused = true; askDelete = true }, tint = Color.White, bg = Color.Transparent)
                }
                IconBtn(Ic.close, { close() }, tint = Color.White, bg = Color.Transparent)
            }
            // Tapping the pill opens the credit card, which holds the story.
            if (music != null) MusicPill(music, player.playing, Modifier.padding(start = 48.dp, top = 4.dp)) { credit = music }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.6f)))).navigationBarsPadding().imePadding().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (s.caption.isNotBlank()) Text(s.caption, Modifier.padding(bottom = 12.dp), style = T.body, color = Color.White, textAlign = TextAlign.Center)
            if (mine) {
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.16f)).press { showViews = true }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Ic.eye, null, Modifier.size(18.dp), tint = Color.White)
                    // Singular only for exactly one view.
                    Text("  ${s.views} ${if (s.views == 1) "view" else "views"}", style = T.bodyB, color = Color.White)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Blank replies are ignored; clearing focus afterwards sets focused back to
                    // false, which releases the hold.
                    fun sendReply() {
                        if (reply.isBlank()) return
                        Repo.replyStory(s, reply)
                        reply = ""
                        focus.clearFocus()
                        Repo.toast("Reply sent")
                    }
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(50)).background(Color.White.copy(0.14f)).padding(horizontal = 18.dp, vertical = 13.dp)) {
                        // Only the first word of the owner's name is used in the hint.
                        if (reply.isEmpty()) Text("Reply to ${user?.name?.substringBefore(' ') ?: ""}…", style = T.body, color = Color.White.copy(0.8f))
                        BasicTextField(
                            value = reply, onValueChange = { reply = it },
                            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                            textStyle = T.body.copy(color = Color.White),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(onSend = { sendReply() }),
                            maxLines = 4,
                            cursorBrush = SolidColor(Color.White)
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Quick reactions show only while the field is empty and unfocused; otherwise
                    // the send button takes their place.
                    if (!focused && reply.isBlank()) {
                        // quick reactions
                        for (e in listOf("\u2764\ufe0f", "\ud83d\udd25", "\ud83d\ude02", "\ud83d\ude2e")) {
                            Text(e, Modifier.padding(horizontal = 3.dp).press(scale = 0.6f, haptic = true) {
                                // Stores the current progress with the reaction, which the owner's
                                // replay at 242 compares against.
                                Repo.reactStory(s, e, progress.value)
                                // Three local flights with no sender, so no avatar is drawn under
                                // them.
                                repeat(3) { flights.add(Flight(e, null)) }
                            }, style = T.h2)
                        }
                    } else {
                        Box(
                            Modifier.size(46.dp).clip(CircleShape)
                                .background(if (reply.isNotBlank()) p.accent else Color.White.copy(0.14f))
                                .press(scale = 0.85f, haptic = true) { sendReply() },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Ic.send, "Send", Modifier.size(20.dp), tint = if (reply.isNotBlank()) p.accentInk else Color.White)
                        }
                    }
                }
            }
        }
    }
    // Placed after the story Box, so the emojis draw above it.
    FlyingEmojis(flights, users, stories.people)
    credit?.let { MusicCredit(it) { credit = null } }
    if (showViews) {
        Sheet({ showViews = false }, "Viewed by") {
            // The heading "No views yet." appears when the viewers list is empty.
            if (s.viewers.isEmpty()) Text("No views yet.", Modifier.padding(22.dp), color = p.muted, style = T.body)
            for (v in s.viewers) {
                (users[v] ?: stories.people[v])?.let { u -> PersonRow(u, "@${u.username}") {} }
            }
        }
    }
    // Deleting the only story closes the viewer; otherwise the list shrinks on the next update and
    // the clamp at 212 picks what to show.
    if (askDelete) Confirm("Delete this story?", "", "Delete", onDismiss = { askDelete = false; paused = false }, onConfirm = { Repo.deleteStory(s); if (items.size <= 1) close() })
}

/** Reaction emojis that float up the screen, each with the reacting user's avatar. */
@Composable
private fun FlyingEmojis(flights: SnapshotStateList<Flight>, users: Map<String, User>, people: Map<String, User>) {
    // The constraints give the area size in pixels for placing the emojis.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val h = constraints.maxHeight.toFloat(); val w = constraints.maxWidth.toFloat()
        // Iterates over a copy because entries are removed from the list as their animations end.
        for (f in flights.toList()) {
            // key(f) keeps each flight's Animatable with that flight while others are added or
            // removed.
            key(f) {
                val t = remember { Animatable(0f) }
                // Runs the default animation from 0 to 1 and then removes the flight from the
                // shared list.
                LaunchedEffect(Unit) { t.animateTo(1f); flights.remove(f) }
                // Horizontal start scales with seed; e.g. seed 0.5 gives 0.55 of the width, seed 0
                // gives 0.25 and seed 1 gives 0.85.
                val x = (0.55f + (f.seed - 0.5f) * 0.6f) * w
                Column(Modifier.graphicsLayer {
                    val p = t.value
                    translationX = x + sin(p * 5f + f.seed * 6f) * 26.dp.toPx() - 24.dp.toPx()   // wander
                    // As p goes from 0 to 1, the emoji moves from 88% of the height down to 8%,
                    // that is, up the screen.
                    translationY = h * (0.88f - p * 0.8f)                                         // rise up the screen
                    // Grows from 0.6 to 1.4 times its size over the first third of the flight,
                    // then stays at 1.4.
                    val grow = minOf(1f, p * 3f); scaleX = 0.6f + grow * 0.8f; scaleY = scaleX    // pop
                    // Fully opaque until p = 0.7, then fades linearly; e.g. p = 0.85 gives alpha
                    // 0.5.
                    alpha = if (p < 0.7f) 1f else 1f - (p - 0.7f) / 0.3f                          // fade near the top
                    // The tilt grows with progress, by (seed − 0.5) × 30 degrees at the end.
                    rotationZ = (f.seed - 0.5f) * 30f * p
                }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(f.emoji, style = T.h2.copy(fontSize = 40.sp, lineHeight = 46.sp))
                    f.from?.let { (users[it] ?: people[it])?.let { UserAvatar(it, 20.dp) } }       // who reacted
                }
            }
        }
    }
}

/** Pinch to zoom, drag to pan, double-tap to zoom in or out, swipe down to dismiss. */
@Composable
private fun Zoomable(onDismiss: () -> Unit, onTap: () -> Unit = {}, content: @Composable () -> Unit) {
    // scale stays between 1 and 5; ox and oy are pixel offsets.
    val scale = remember { Animatable(1f) }
    val ox = remember { Animatable(0f) }; val oy = remember { Animatable(0f) }
    val sc = rememberCoroutineScope()
    Box(
        Modifier.fillMaxSize()
            .pointerInput(Unit) {
                // A double tap while zoomed animates scale, then x, then y back in one coroutine;
                // otherwise it zooms to 2.5×.
                detectTapGestures(
                    onTap = { onTap() },
                    onDoubleTap = {
                        if (scale.value > 1f) sc.launch { scale.animateTo(1f); ox.animateTo(0f); oy.animateTo(0f) }
                        else sc.launch { scale.animateTo(2.5f) }
                    }
                )
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    var s = scale.value
                    do {
                        val ev = awaitPointerEvent()
                        val zoom = ev.calculateZoom()
                        val pan = ev.calculatePan()
                        // Each event multiplies the current scale by that event's zoom factor,
                        // clamped to 1 to 5.
                        s = (scale.value * zoom).coerceIn(1f, 5f)
                        sc.launch { scale.snapTo(s) }
                        // When zoomed, the pan moves the content on both axes; at 1× only a
                        // downward drag builds up, which feeds dismissal.
                        if (s > 1f) sc.launch { ox.snapTo(ox.value + pan.x); oy.snapTo(oy.value + pan.y) }
                        else sc.launch { oy.snapTo((oy.value + pan.y).coerceAtLeast(0f)) }
                    } while (ev.changes.any { it.pressed })
                    // Checked once all pointers are up, and only when not zoomed: dragged more
                    // than a fifth of the height dismisses (400 px on a 2000 px box), anything
                    // less springs back.
                    if (s <= 1.01f) {
                        if (oy.value > size.height / 5f) onDismiss()
                        else sc.launch { scale.animateTo(1f); ox.animateTo(0f); oy.animateTo(0f) }
                    }
                }
            }
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value; translationX = ox.value; translationY = oy.value;
                // While not zoomed, a 700 px drag gives alpha 0.5, and alpha never drops below
                // 0.4.
                alpha = if (scale.value <= 1.01f) 1f - (oy.value / 1400f).coerceIn(0f, 0.6f) else 1f   // fade while swiping down
            },
        contentAlignment = Alignment.Center
    ) { content() }
}

/** Viewer source: local file if present, else server. */
private fun srcOf(ref: FileRef): String = (ref.local.takeIf { it.isNotEmpty() && File(it).exists() })?.let { Uri.fromFile(File(it)).toString() } ?: Api.fileUrl(ref.id)
