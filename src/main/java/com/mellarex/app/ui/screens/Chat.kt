package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.ChatRow
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.dayLabel
import com.mellarex.app.data.lastSeenText
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Badge
import com.mellarex.app.ui.ChatAvatar
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.copyText
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.launch

// ── TABS ────────────────────────────────────────────────────────────────────

private val tabDefs = listOf(
    TabDef("Chats", Ic.chat, Ic.chat),
    TabDef("Contacts", Ic.contacts, Ic.contacts),
    TabDef("Calls", Ic.phone, Ic.phone),
    TabDef("More", Ic.more, Ic.more),
)

/** The tab host under the stack: chats, contacts, calls and settings, swiped or picked in the bar. */
@Composable
fun Tabs() {
    val pager = rememberPagerState(Nav.tab.value) { tabDefs.size }
    // The page settled on by a swipe becomes the tab; a tab set elsewhere scrolls the pager.
    LaunchedEffect(pager) { snapshotFlow { pager.settledPage }.collect(HomeTabsCollector) }
    LaunchedEffect(Nav.tab.value) { if (pager.settledPage != Nav.tab.value) pager.animateScrollToPage(Nav.tab.value) }
    Box(Modifier.fillMaxSize()) {
        HorizontalPager(pager, Modifier.fillMaxSize(), beyondViewportPageCount = 0) { page ->
            when (page) {
                0 -> ChatsTab()
                1 -> ContactsTab()
                2 -> CallsTab()
                else -> SettingsTab()
            }
        }
        val t = p
        Row(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp)
                .clip(RoundedCornerShape(50)).background(t.floating).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            tabDefs.forEachIndexed { i, d ->
                val on = Nav.tab.value == i
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(if (on) t.accent else t.floating)
                        .press { Nav.tab.value = i }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (on) d.on else d.icon, d.label, Modifier.size(20.dp), tint = if (on) t.accentInk else t.muted)
                    if (on) Text(" ${d.label}", color = t.accentInk, style = T.small)
                }
            }
        }
    }
}

/** The chat list: pinned chats first, then the most recent; pull to refresh, a menu per row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatsTab() {
    val chats = Repo.chats.collectAsState()
    val loaded by Repo.chatsLoaded.collectAsState()
    val me by Repo.me.collectAsState()
    val pinned = me?.pinned.orEmpty()
    val menu = remember { mutableStateOf<String?>(null) }
    val rows = remember(pinned) { derivedStateOf { chats.value.entries.sortedWith(PinnedFirstComparator(pinned)) } }
    var refreshing by remember { mutableStateOf(false) }
    LaunchedEffect(loaded) { if (loaded) refreshing = false }
    Column(Modifier.fillMaxSize()) {
        TopBar("Chats", onBack = null)
        PullToRefreshBox(refreshing, { refreshing = true; Repo.refreshChats() }, Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize().testTag("chats")) {
                item(key = "chips") { HomeSingletons.homeChatLambda(this) }
                if (rows.value.isEmpty() && loaded) item(key = "empty") { Empty(Ic.chat, "No chats yet", "Find people in Contacts to start one.") }
                items(rows.value.size, key = { rows.value[it].key }) { i ->
                    val id = rows.value[i].key
                    remember(id, pinned, i) { ChatListRowContent(id, pinned, i, chats, rows, menu) }()
                }
            }
        }
    }
    menu.value?.let { id ->
        val scope = rememberCoroutineScope()
        val isPinned = id in pinned
        Sheet({ menu.value = null }, Repo.nameOf(Repo.peerOf(id)).ifEmpty { "Chat" }) {
            MenuRow(Ic.chat, "Open") { menu.value = null; Nav.openChat(id) }
            if ((chats.value[id]?.unread ?: 0) > 0) MenuRow(Ic.check, "Mark as read") { menu.value = null; MarkReadAction(id)() }
            MenuRow(Ic.target, if (isPinned) "Unpin" else "Pin") { menu.value = null; scope.launch { Repo.setPinned(!isPinned, id) } }
        }
    }
}

@Composable
private fun MenuRow(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, danger: Boolean = false, onClick: () -> Unit) {
    val t = p
    Row(Modifier.fillMaxWidth().press(onClick = onClick).padding(horizontal = 22.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = if (danger) t.danger else t.text)
        Spacer(Modifier.width(14.dp))
        Text(label, color = if (danger) t.danger else t.text, style = T.body)
    }
}

// ── CHAT ────────────────────────────────────────────────────────────────────

/** A chat: its messages newest at the bottom, older pages on scroll, the composer and the message menu. */
@Composable
fun ChatScreen(id: String) {
    val t = p
    val all by Repo.msgs.collectAsState()
    val chats by Repo.chats.collectAsState()
    val groups by Repo.groups.collectAsState()
    val presence by Repo.presence.collectAsState()
    val reads by Repo.groupReads.collectAsState()
    val group: Group? = groups[id] ?: chats[id]?.group
    val secret = Repo.isSecretChat(id)
    val peer = Repo.peerOf(id)
    val list = all[id].orEmpty()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val reply = remember { mutableStateOf<Message?>(null) }
    val editing = remember { mutableStateOf<Message?>(null) }
    val menuFor = remember { mutableStateOf<Message?>(null) }
    val forward = remember { mutableStateOf<Message?>(null) }
    val flash = remember { mutableStateOf<String?>(null) }
    val seen = remember(id) { HashSet<String>() }
    val bubbleBounds = remember(id) { HashMap<String, LayoutCoordinates>() }
    // Messages newer than this animate in; what was there on entry doesn't.
    val newestAtEntry = remember(id) { list.maxOfOrNull { ts(it.createdAt) } ?: 0L }
    val unreadAtEntry = remember(id) { chats[id]?.unread ?: 0 }

    // While open, this chat is read as messages arrive; leaving clears it.
    DisposableEffect(id) {
        Repo.openChat = id
        ChatLeaveEffect(id)
    }
    LaunchedEffect(id) {
        Repo.markRead(id)
        if (group != null) Repo.loadGroupReads(id)
        Repo.fetchLatest(id)
    }

    val rows = remember(list, unreadAtEntry) { chatRows(list, unreadAtEntry) }
    val rowsNow = remember { mutableStateOf(rows) }.also { it.value = rows }
    LaunchedEffect(id) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect(OlderLoadCollector(id, rowsNow))
    }
    // Group: who has read up to which message (each reader on the newest message their mark reaches).
    val seenHere = remember(list, reads, group) {
        if (group == null) emptyMap() else {
            val out = HashMap<String, MutableList<String>>()
            for ((u, at) in reads[group.id].orEmpty()) if (u != Repo.myId)
                list.lastOrNull { !it.pending && ts(it.createdAt) <= at && it.from != u }?.let { out.getOrPut(it.id) { mutableListOf() } += u }
            out
        }
    }
    // One-to-one: the newest of my messages the peer has read.
    val seenAnchor = list.lastOrNull { it.from == Repo.myId && it.readAt != null }?.id

    Column(Modifier.fillMaxSize().imePadding()) {
        val title = chatName(id, chats[id]) .ifEmpty { group?.name ?: "…" }
        val sub = when {
            group != null -> "${group.members.size} members"
            peer == Repo.myId -> null
            else -> presence[peer]?.let { lastSeenText(it.online, it.lastSeen) }
        }
        TopBar(title, subtitle = sub) {
            if (secret) IconBtn(Ic.shield, { Nav.push(Route.Verify(peer)) }, bg = t.floating.copy(alpha = 0f), contentDescription = "Verify")
            val pinned = Repo.me.collectAsState().value?.pinned.orEmpty().contains(id)
            IconBtn(Ic.target, { scope.launch { Repo.setPinned(!pinned, id) } }, bg = t.floating.copy(alpha = 0f),
                tint = if (pinned) t.accent else t.text, contentDescription = if (pinned) "Unpin chat" else "Pin chat")
        }
        Box(Modifier.weight(1f)) {
            if (rows.isEmpty()) Text(if (secret) "Messages here are end-to-end encrypted." else "No messages yet. Say hi!",
                Modifier.align(Alignment.Center), color = t.muted, style = T.small)
            val content = ChatItemContent(rows, group, seenAnchor, t, seenHere, bubbleBounds, id, rows, scope, listState, null,
                seen, flash, reply, editing, menuFor, forward, newestAtEntry)
            LazyColumn(Modifier.fillMaxSize().testTag("messages"), listState, reverseLayout = true) {
                items(rows.size, key = { rows[it].key() }) { i -> content(this, i) }
                if (Repo.more.value[id] != false && rows.size > 20) item(key = "older") { ChatSingletons.chatSpinnerLambda(this) }
            }
        }
        Composer(id, reply, editing)
    }

    menuFor.value?.let { m -> MessageMenu(m, group, { menuFor.value = null }, reply, editing, forward) }
    forward.value?.let { m -> ForwardSheet(m) { forward.value = null } }
}

private fun Row2.key(): String = when (this) {
    is Row2.Day -> "d$label"
    is Row2.Unread -> "unread"
    is Row2.Msg -> m.cid.ifEmpty { m.id }
    is Row2.Album -> "a" + ms.first().cid.ifEmpty { ms.first().id }
}

/**
 * The chat as list rows, newest first (the list is drawn bottom-up): day pills, the unread
 * divider above the first unread message, runs of one sender, and captionless photos and videos
 * sent together as one album.
 */
private fun chatRows(list: List<Message>, unread: Int): List<Row2> {
    val out = ArrayList<Row2>()
    var i = 0
    var day = ""
    val firstUnread = if (unread > 0) list.size - unread else -1
    while (i < list.size) {
        val m = list[i]
        val d = dayLabel(ts(m.createdAt))
        if (d != day) { out += Row2.Day(d); day = d }
        if (i == firstUnread) out += Row2.Unread(unread)
        var j = i + 1
        if (albumable(m)) while (j < list.size && j - i < 10 && albumable(list[j]) && list[j].from == m.from &&
            ts(list[j].createdAt) - ts(list[j - 1].createdAt) < 60_000 && j != firstUnread) j++
        val prev = list.getOrNull(i - 1)
        val first = prev == null || prev.from != m.from || prev.kind == "system" || dayLabel(ts(prev.createdAt)) != d
        val next = list.getOrNull(j)
        val last = next == null || next.from != m.from || next.kind == "system"
        out += if (j - i > 1) Row2.Album(list.subList(i, j), first, last) else Row2.Msg(m, first, last)
        i = j
    }
    return out.asReversed()
}

private fun albumable(m: Message) = (m.kind == "image" || m.kind == "video") && m.text.isBlank() && m.replyTo == null && !m.deleted &&
    !isVideoNote(m)

@Composable
internal fun DayPill(label: String) {
    val t = p
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(label, Modifier.clip(RoundedCornerShape(50)).background(t.card).padding(horizontal = 12.dp, vertical = 4.dp),
            color = t.muted, style = T.tiny)
    }
}

@Composable
internal fun UnreadDivider(n: Int) {
    val t = p
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(if (n == 1) "1 new message" else "$n new messages", color = t.accent, style = T.tiny)
    }
}

/** The text field with send, and the reply or edit bar above it. An empty message isn't sent. */
@Composable
private fun Composer(chat: String, reply: androidx.compose.runtime.MutableState<Message?>, editing: androidx.compose.runtime.MutableState<Message?>) {
    val t = p
    var text by remember(chat) { mutableStateOf("") }
    val edit = editing.value
    LaunchedEffect(edit) { if (edit != null) text = Repo.plain.value[edit.id] ?: edit.text }
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 10.dp, vertical = 6.dp)) {
        val quoted = edit ?: reply.value
        if (quoted != null) Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (edit != null) Ic.pencil else Ic.undo, null, Modifier.size(18.dp), tint = t.accent)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(if (edit != null) "Edit message" else "Reply to ${if (quoted.from == Repo.myId) "yourself" else Repo.nameOf(quoted.from)}",
                    color = t.accent, style = T.small)
                Text(Repo.preview(quoted), color = t.muted, style = T.tiny, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconBtn(Ic.close, { reply.value = null; if (editing.value != null) text = ""; editing.value = null }, size = 32.dp, contentDescription = "Cancel")
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Field(text, { text = it }, "Message", Modifier.weight(1f).testTag("composer"), singleLine = false, maxLines = 6)
            Spacer(Modifier.width(8.dp))
            IconBtn(if (edit != null) Ic.check else Ic.send, {
                if (text.isBlank()) return@IconBtn
                if (edit != null) Repo.edit(edit, text) else Repo.sendText(chat, text, reply.value)
                text = ""; reply.value = null; editing.value = null
            }, size = 46.dp, filled = true, enabled = text.isNotBlank(), contentDescription = "Send")
        }
    }
}

private val quickReactions = listOf("❤️", "👍", "😂", "😮", "😢", "🙏")

/** Long-press menu of a message: react, reply, copy, edit, forward, show original, seen by, delete. */
@Composable
private fun MessageMenu(m: Message, group: Group?, dismiss: () -> Unit, reply: androidx.compose.runtime.MutableState<Message?>,
                        editing: androidx.compose.runtime.MutableState<Message?>, forward: androidx.compose.runtime.MutableState<Message?>) {
    val mine = m.from == Repo.myId
    val text = Repo.plain.value[m.id] ?: m.text
    val translated = Repo.translated.collectAsState().value[m.id] != null
    var seenSheet by remember { mutableStateOf(false) }
    if (seenSheet) { SeenSheet(m, group) { seenSheet = false; dismiss() }; return }
    Sheet(dismiss) {
        if (!m.pending && !m.deleted) Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            quickReactions.forEach { e -> Chip(e, Repo.myId in m.reactions[e].orEmpty()) { dismiss(); Repo.react(m, e) } }
        }
        if (!m.deleted) {
            MenuRow(Ic.undo, "Reply") { dismiss(); editing.value = null; reply.value = m }
            if (text.isNotBlank() && (m.enc == null || Repo.plain.value[m.id] != null)) MenuRow(Ic.copy, "Copy") { dismiss(); copyText(text, "Copied") }
            if (mine && m.kind == "text" && !m.pending) MenuRow(Ic.pencil, "Edit") { dismiss(); reply.value = null; editing.value = m }
            if (!m.pending && !Repo.isSecretChat(Repo.chatOf(m))) MenuRow(Ic.share, "Forward") { dismiss(); forward.value = m }
            if (translated) MenuRow(Ic.translate, "Show original") { dismiss(); Repo.untranslate(m.id) }
            if (mine && !m.pending) MenuRow(Ic.eye, "Seen by") { seenSheet = true }
            if (mine || group?.let { Repo.myId == it.owner || Repo.myId in it.admins } == true)
                MenuRow(Ic.trash, "Delete", danger = true) { dismiss(); Repo.delete(m) }
        }
    }
}

/** Pick a chat to forward [m] to. */
@Composable
private fun ForwardSheet(m: Message, dismiss: () -> Unit) {
    val chats = Repo.chats.collectAsState()
    val users = Repo.users.collectAsState()
    val ids = chats.value.keys.filter { !Repo.isSecretChat(it) }
    Sheet(dismiss, "Forward to") {
        LazyColumn(Modifier.fillMaxWidth()) {
            val row = ForwardItemRow(ids, dismiss, m, chats, users)
            items(ids.size) { i -> row(this, i) }
        }
    }
}
