/*
 * Builds the home tabs and the chat screen. Tabs runs a pager whose pages and bottom bar both
 * follow Nav.tab. The chat-list page reads Repo.chats and Repo.me, and its row class opens the row
 * menu or the later sheet by writing small state holders that ChatsTab watches. ChatScreen
 * collects Repo's message, chat, group, presence and read flows and turns the chat's messages into
 * list rows with chatRows. It shares reply, editing, menu and forward holders with Composer and
 * MessageMenu, which set those holders and clear them after acting. Composer keeps a per-chat tray
 * of attachments that fills in asynchronously, and the small action classes near the end edit or
 * remove its entries.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.mellarex.app.data.Api
import com.mellarex.app.data.Picked
import com.mellarex.app.data.SECRET_TIMERS
import com.mellarex.app.data.Scheduled
import com.mellarex.app.data.TIMERS
import com.mellarex.app.ui.Confirm
import com.mellarex.app.data.fullTime
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Emoji
import com.mellarex.app.ui.EmojiPanel
import com.mellarex.app.ui.Overlay
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.SwitchRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import com.mellarex.app.ui.Choice
import com.mellarex.app.ui.ChoiceSheet
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette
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
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.Calls
import com.mellarex.app.data.ChatRow
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.dayLabel
import com.mellarex.app.data.lastSeenText
import com.mellarex.app.data.refreshChatsGuard
import com.mellarex.app.data.retrySendPicked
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
    // The pager starts on the tab already held in Nav, so it opens on the current tab rather than
    // on page 0.
    val pager = rememberPagerState(Nav.tab.value) { tabDefs.size }
    // The page settled on by a swipe becomes the tab; a tab set elsewhere scrolls the pager.
    LaunchedEffect(pager) { snapshotFlow { pager.settledPage }.collect(HomeTabsCollector) }
    // The check keeps the two effects from chasing each other: when a swipe has already settled on
    // this tab, no scroll is started.
    LaunchedEffect(Nav.tab.value) { if (pager.settledPage != Nav.tab.value) pager.animateScrollToPage(Nav.tab.value) }
    Box(Modifier.fillMaxSize()) {
        // With beyondViewportPageCount 0, pages outside the viewport are not composed in advance.
        HorizontalPager(pager, Modifier.fillMaxSize(), beyondViewportPageCount = 0) { page ->
            when (page) {
                // Pages map to tabDefs by index: 0 chats, 1 contacts, 2 calls, and any other index
                // the settings page. tabDefs and this when must therefore stay in the same order.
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
            // A press only writes Nav.tab. The LaunchedEffect keyed on Nav.tab then animates the
            // pager, so the bar and the pager stay in step without the bar touching the pager.
            tabDefs.forEachIndexed { i, d ->
                val on = Nav.tab.value == i
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(if (on) t.accent else t.floating)
                        .press { Nav.tab.value = i }.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (on) d.on else d.icon, d.label, Modifier.size(20.dp), tint = if (on) t.accentInk else t.muted)
                    // Only the selected tab shows its label, with a leading space as the gap after
                    // the icon. The other tabs show the icon alone, with the label kept as its
                    // content description.
                    if (on) Text(" ${d.label}", color = t.accentInk, style = T.small)
                }
            }
        }
    }
}

/** The chat list: stories on top, pinned chats first, then the most recent; pull to refresh, a menu per row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatsTab() {
    val t = p
    val chats = Repo.chats.collectAsState()
    val loaded by Repo.chatsLoaded.collectAsState()
    val me by Repo.me.collectAsState()
    val pinned = me?.pinned.orEmpty()
    val menu = remember { mutableStateOf<String?>(null) }
    val laterFor = remember { mutableStateOf<String?>(null) }
    // derivedStateOf reads chats.value inside, so the order is recomputed whenever the chat map
    // changes. remember is keyed on pinned because the comparator captures that list instead of
    // reading it from state. Only the ids are kept, and each row looks up its ChatRow again.
    val rows = remember(pinned) { derivedStateOf { chats.value.entries.sortedWith(ActivityComparator(PinnedFirstComparator(pinned))).map { it.key } } }
    var refreshing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar("Chats", onBack = null)
        // The refresh passed to PullToRefreshBox raises refreshing first and lowers it only after
        // refreshChatsGuard returns. That work runs in Repo.scope, so it is not tied to this
        // composable's lifetime.
        DeliveryBanner()
        // The pull reloads the stories row too; it spins until the chats are in.
        PullToRefreshBox(refreshing, { refreshing = true; Repo.loadStories(); Repo.scope.launch { refreshChatsGuard(); refreshing = false } }, Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize().testTag("chats")) {
                item(key = "stories") { StoriesRow() }
                item(key = "chips") { HomeSingletons.homeChatLambda(this) }
                // Waiting for chatsLoaded keeps the empty state from showing before the first load
                // has answered; an empty map alone is not enough.
                if (rows.value.isEmpty() && loaded) item(key = "empty") { Empty(Ic.chat, "No chats yet", "Find people in Contacts to start one.") }
                val ids = rows.value
                // One row object serves every item. It reads rows and chats through their State,
                // so it sees current values even though it is rebuilt on each recomposition.
                val row = ChatsTabItemContent(ids, rows, pinned, laterFor, menu, Modifier, chats, t)
                // Keys are chat ids, so when a new message reorders the list the existing item
                // moves, with its animateItem placement, instead of being recreated.
                items(ids.size, key = { ids[it] }) { i -> row.invoke(this, i) }
            }
        }
    }
    // A non-null menu id opens the row sheet. Every action clears menu.value before it runs, so
    // the sheet closes first.
    menu.value?.let { id ->
        val isPinned = id in pinned
        // The sheet title falls back to "Chat" when chatName returns an empty string.
        Sheet({ menu.value = null }, chatName(id, chats.value[id]).ifEmpty { "Chat" }) {
            MenuItem(Ic.chat, "Open") { menu.value = null; Nav.openChat(id) }
            // Mark as read is offered only when the row's unread count is above zero; an absent
            // row counts as zero.
            if ((chats.value[id]?.unread ?: 0) > 0) MenuItem(Ic.check, "Mark as read") { menu.value = null; MarkReadAction(id)() }
            // Pinning toggles from the state read when the sheet was composed: when isPinned is
            // true, the action sends setPinned(false, id).
            MenuItem(Ic.target, if (isPinned) "Unpin" else "Pin") { menu.value = null; Repo.scope.launch { Repo.setPinned(!isPinned, id) } }
        }
    }
    // "Later" on a swiped row: when to come back to the chat, kept in the settings' later map.
    laterFor.value?.let { id ->
        val hour = 3_600_000L
        // The later map is keyed by chat id and holds an absolute epoch-millisecond time, so a
        // second choice replaces the first. For example, "In 3 hours" at now = 1_000_000 stores
        // 1_000_000 + 10_800_000 = 11_800_000.
        fun later(ms: Long) = Repo.prefs.update { it.copy(later = it.later + (id to System.currentTimeMillis() + ms)) }
        // Each choice only writes prefs. laterFor is cleared only by the dismiss lambda passed
        // last.
        ChoiceSheet("Come back to this chat", listOf(
            Choice(Ic.clock, "In an hour") { later(hour) },
            Choice(Ic.clock, "In 3 hours") { later(3 * hour) },
            Choice(Ic.clock, "Tomorrow") { later(24 * hour) },
        )) { laterFor.value = null }
    }
}

/**
 * Draws chat-list row i from values ChatsTab hands in on each recomposition. Its MutableState
 * holders are written to open the row menu or the later sheet, which ChatsTab watches.
 */
private class ChatsTabItemContent(
    private val items: List<String>,
    private val rows: State<List<String>>,
    private val pinned: List<String>,
    private val laterFor: MutableState<String?>,
    private val menu: MutableState<String?>,
    private val slid: Modifier,
    private val chats: State<Map<String, ChatRow>>,
    private val p: Palette,
) {
  // Swipe the whole row to mark it read or save it for later.
  @Composable
  fun invoke(
      scope: LazyItemScope,
      i: Int,
  ) {
    // items is the id snapshot the LazyColumn was given, so i indexes the same list the key lambda
    // used.
    val cid = items[i]
    val modifier =
        listPanel(
            with(scope) {
                  // animateItem needs the LazyItemScope receiver, hence with(scope). listPanel's
                  // card is applied around it, so the whole panel piece fades and moves together.
                  Modifier.animateItem(
                      fadeInSpec = Motion.enter(260),
                      placementSpec = Motion.snappy(),
                      fadeOutSpec = Motion.exit(160),
                  )
                }
                .then(slid),
            i,
            rows.value.size,
        )
    // The row is wrapped in SwipeRow only when the palette's waylines flag is set. Otherwise it is
    // a plain row that takes the panel modifier itself.
    if (!p.waylines) {
      // A chat removed from the map between the id snapshot and this read draws nothing rather
      // than failing.
      val chat = chats.value[cid] ?: return
      val isPinned = cid in pinned
      // lastRow is true when another row follows this one, which is every row but the final one.
      val lastRow = i < rows.value.size - 1
      // remember(cid) keeps one lambda per chat id, so ChatListRow is not handed a new function on
      // each recomposition.
      val onMore: () -> Unit = remember(cid) { { menu.value = cid } }
      com.mellarex.app.ui.screens.ChatListRow(
          cid,
          chat,
          isPinned,
          modifier,
          lastRow,
          onMore,
      )
    } else {
      // A right drag past the threshold marks the chat read; the haptic fires before the action.
      val markRead: () -> Unit = remember(cid) { { Motion.tapHaptic(); MarkReadAction(cid)() } }
      val saveLater: () -> Unit =
          remember(cid) {
            {
              Motion.tapHaptic()
              laterFor.value = cid
            }
          }
      // The panel modifier goes on SwipeRow's outer box, so the rounded card stays put and only
      // the inner content slides over it.
      SwipeRow(
          onFar = markRead,
          onLeft = saveLater,
          leftLabel = "Read",
          rightLabel = "Later",
          modifier = modifier,
      ) {
        // This is the same lookup as the plain branch, now inside the sliding content.
        // return@SwipeRow leaves only the content empty, and the labels still draw.
        val chat = chats.value[cid] ?: return@SwipeRow
        val isPinned = cid in pinned
        val lastRow = i < rows.value.size - 1
        val onMore: () -> Unit = remember(cid) { { menu.value = cid } }
        // The row gets a bare Modifier here because the panel modifier already sits on SwipeRow's
        // outer box.
        com.mellarex.app.ui.screens.ChatListRow(
            cid,
            chat,
            isPinned,
            Modifier,
            lastRow,
            onMore,
        )
      }
    }
  }
}

/** Row [i] of [n] in a list drawn as one panel: the card behind it, rounded at the panel's two ends. */
private fun listPanel(modifier: Modifier, i: Int, n: Int): Modifier = modifier.composed {
    // Only the ends are rounded: row 0 gets the two top corners and row n - 1 the two bottom ones,
    // in start, end, bottomEnd, bottomStart order. With n = 1 the single row is rounded on all
    // four corners, and middle rows stay square so the rows join into one card.
    val r = 22.dp
    val shape = RoundedCornerShape(if (i == 0) r else 0.dp, if (i == 0) r else 0.dp, if (i == n - 1) r else 0.dp, if (i == n - 1) r else 0.dp)
    // composed lets this extension read the palette during composition. Padding comes before clip,
    // so the card is inset 12dp on each side.
    Modifier.padding(horizontal = 12.dp).clip(shape).background(p.card)
}

/**
 * A row that follows a sideways drag: dragged right far enough (a third of its width) it runs [onFar], dragged left
 * as far it runs [onLeft]; either way it springs back. The labels show in the space the row uncovers.
 */
@Composable
private fun SwipeRow(onFar: () -> Unit, onLeft: () -> Unit, leftLabel: String, rightLabel: String, modifier: Modifier = Modifier,
                     content: @Composable () -> Unit) {
    val t = p
    val scope = rememberCoroutineScope()
    // x is the content's horizontal offset in px: positive to the right, negative to the left.
    val x = remember { Animatable(0f) }
    // Width starts at 1, not 0, so before the first measure the threshold is a small positive
    // number rather than zero.
    var width by remember { mutableStateOf(1) }
    // pointerInput(Unit) never restarts, but the handlers read width and x when the drag ends, so
    // they see the measured width and the current offset. change.consume keeps the drag from also
    // reaching parents.
    Box(modifier.onSizeChanged { width = it.width }.pointerInput(Unit) {
        detectHorizontalDragGestures(
            onDragEnd = {
                val far = width / 3f
                when {
                    // The threshold is a third of the width. With a 900px row the drag must end at
                    // or past 300px to run onFar, or at or past -300px to run onLeft; anywhere in
                    // between nothing fires and the row only springs back.
                    x.value >= far -> onFar()
                    x.value <= -far -> onLeft()
                }
                scope.launch { x.animateTo(0f, Motion.snappy()) }
            },
            onDragCancel = { scope.launch { x.animateTo(0f, Motion.snappy()) } },
        ) { change, dx -> change.consume(); scope.launch { x.snapTo(x.value + dx) } }
    }) {
        // The label behind the row follows the sign of x. Dragging right uncovers the start side
        // and shows leftLabel there; dragging left shows rightLabel at the end. At 0, rightLabel
        // sits hidden under the content.
        Text(if (x.value > 0f) leftLabel else rightLabel, Modifier.align(if (x.value > 0f) Alignment.CenterStart else Alignment.CenterEnd)
            .padding(horizontal = 24.dp), color = t.accent, style = T.bodyB)
        // The content box paints its own card background, which hides the label until the box is
        // moved. graphicsLayer applies the move at draw time, so a drag step does not redo layout.
        Box(Modifier.graphicsLayer { translationX = x.value }.background(t.card)) { content() }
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
    // A group comes from the loaded groups first, then from the chat row. Null means a one-to-one
    // chat, and that choice drives the header, the read marks and the menus below.
    val group: Group? = groups[id] ?: chats[id]?.group
    val secret = Repo.isSecretChat(id)
    val peer = Repo.peerOf(id)
    // list is oldest first; chatRows reverses it for the bottom-up list.
    val list = all[id].orEmpty()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val reply = remember { mutableStateOf<Message?>(null) }
    val editing = remember { mutableStateOf<Message?>(null) }
    val menuFor = remember { mutableStateOf<Message?>(null) }
    val forward = remember { mutableStateOf<Message?>(null) }
    val flash = remember { mutableStateOf<String?>(null) }
    var chatMenu by remember { mutableStateOf(false) }
    var timers by remember { mutableStateOf(false) }
    var endSecret by remember { mutableStateOf(false) }
    // seen and bubbleBounds are plain maps, not state, so writing to them causes no recomposition,
    // and both start empty again when id changes. bubbleBounds is looked up by message id when the
    // message menu opens.
    val seen = remember(id) { HashSet<String>() }
    val bubbleBounds = remember(id) { HashMap<String, LayoutCoordinates>() }
    // Messages newer than this animate in; what was there on entry doesn't.
    val newestAtEntry = remember(id) { list.maxOfOrNull { ts(it.createdAt) } ?: 0L }
    // The unread count is captured once per id, so later changes to the chat row's count do not
    // move the divider or change its number.
    val unreadAtEntry = remember(id) { chats[id]?.unread ?: 0 }
    // The first message unread on entry, fixed once the latest page is in: the divider stays above it.
    var firstUnread by remember(id) { mutableStateOf<String?>(null) }

    // While open, this chat is read as messages arrive; leaving clears it.
    DisposableEffect(id) {
        // ChatLeaveEffect is the DisposableEffectResult whose dispose runs when id changes or the
        // screen leaves.
        Repo.openChat = id
        ChatLeaveEffect(id)
    }
    // The steps run in order: mark the chat read, load read marks for a group, fetch the latest
    // page, and only then set firstUnread from the updated Repo.msgs rather than from the list
    // captured in this composition.
    LaunchedEffect(id) {
        Repo.markRead(id)
        if (group != null) Repo.loadGroupReads(id)
        Repo.fetchLatest(id)
        // Index size - unreadAtEntry is the oldest unread message: with 30 messages and 4 unread
        // it is index 26. With no unread the index equals size, and getOrNull gives null. With
        // more unread than loaded the index is negative, also null, and chatRows then falls back
        // to its own count.
        firstUnread = Repo.msgs.value[id].orEmpty().let { it.getOrNull(it.size - unreadAtEntry) }?.id
    }

    // rows is rebuilt only when the list, the entry unread count or the anchor changes.
    val rows = remember(list, unreadAtEntry, firstUnread) { chatRows(list, unreadAtEntry, firstUnread) }
    // rowsNow is written on every composition, so the long-lived collector below always reads the
    // current rows without restarting.
    val rowsNow = remember { mutableStateOf(rows) }.also { it.value = rows }
    LaunchedEffect(id) {
        // The effect is keyed on id only. It reports the index of the last visible item, which in
        // this reversed list is the oldest row on screen.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect(OlderLoadCollector(id, rowsNow))
    }
    // Group: who has read up to which message (each reader on the newest message their mark reaches).
    val seenHere = remember(list, reads, group) {
        // Only groups get per-reader seen markers; a one-to-one chat uses seenAnchor instead.
        if (group == null) emptyMap() else {
            val out = HashMap<String, MutableList<String>>()
            for ((u, at) in reads[group.id].orEmpty()) if (u != Repo.myId)
                // For each reader other than me, the newest non-pending message that reader did
                // not send, created at or before their read time, gets their id. For example, a
                // read at t=105 over messages at 100 (mine), 104 (theirs) and 110 puts the mark on
                // 100.
                list.lastOrNull { !it.pending && ts(it.createdAt) <= at && it.from != u }?.let { out.getOrPut(it.id) { mutableListOf() } += u }
            out
        }
    }
    // One-to-one: the newest of my messages the peer has read.
    val seenAnchor = list.lastOrNull { it.from == Repo.myId && it.readAt != null }?.id

    // The title falls back to the group's name, then to an ellipsis while nothing has loaded.
    val title = chatName(id, chats[id]).ifEmpty { group?.name ?: "…" }
    Column(Modifier.fillMaxSize().imePadding()) {
        // typers are the keys of this chat's typing map, minus my own id.
        val typers = Repo.typing.collectAsState().value[id].orEmpty().keys.filter { it != Repo.myId }
        val sub = when {
            // In a group each typer is shown by the first word of their name: Ann Lee and Bo Park
            // give "Ann, Bo typing…".
            typers.isNotEmpty() -> if (group == null) "typing…" else "${typers.joinToString(", ") { Repo.nameOf(it).substringBefore(' ') }} typing…"
            group != null -> "${group.members.size} members"
            // A chat with myself has no subtitle. Otherwise the subtitle is the peer's presence
            // text, or nothing when presence is unknown.
            peer == Repo.myId -> null
            else -> presence[peer]?.let { lastSeenText(it.online, it.lastSeen) }
        }
        // The header opens the group's info, or the other person's profile.
        TopBar(title, subtitle = sub, onTitle = { Nav.push(if (group != null) Route.GroupInfo(id) else Route.Profile(peer)) }) {
            // Verify shows only in secret chats, and Call only in one-to-one chats with someone
            // else; both act on peer.
            if (secret) IconBtn(Ic.shield, { Nav.push(Route.Verify(peer)) }, bg = t.floating.copy(alpha = 0f), contentDescription = "Verify")
            if (group == null && peer != Repo.myId) IconBtn(Ic.phone, { Perms.forCall(video = false) { Calls.start(peer, false) } },
                bg = t.floating.copy(alpha = 0f), contentDescription = "Call")
            IconBtn(Ic.more, { chatMenu = true }, bg = t.floating.copy(alpha = 0f), contentDescription = "Chat menu")
            // The pin state is read here on each recomposition of the bar, so the icon follows
            // Repo.me.
            val pinned = Repo.me.collectAsState().value?.pinned.orEmpty().contains(id)
            IconBtn(Ic.target, { scope.launch { Repo.setPinned(!pinned, id) } }, bg = t.floating.copy(alpha = 0f),
                tint = if (pinned) t.accent else t.text, contentDescription = if (pinned) "Unpin chat" else "Pin chat")
        }
        Box(Modifier.weight(1f)) {
            // The hint is drawn over an empty list; the LazyColumn is still composed beneath it.
            if (rows.isEmpty()) Text(if (secret) "Messages here are end-to-end encrypted." else "No messages yet. Say hi!",
                Modifier.align(Alignment.Center), color = t.muted, style = T.small)
            // The shared holders (reply, editing, menuFor, forward, flash) are how a bubble in the
            // list starts a reply, an edit, the menu or a forward.
            val content = ChatItemContent(rows, group, seenAnchor, t, seenHere, bubbleBounds, id, rows, scope, listState, null,
                seen, flash, reply, editing, menuFor, forward, newestAtEntry)
            LazyColumn(Modifier.fillMaxSize().testTag("messages"), listState, reverseLayout = true) {
                // Keys come from ChatEntry.key and stay the same for each message, day or album,
                // so a new message is inserted without rebinding the rest.
                items(rows.size, key = { rows[it].key() }) { i -> content(this, i) }
                // As the last item of a reversed list, the spinner sits at the top. It shows while
                // Repo.more holds no false for this chat (an absent entry counts as more) and
                // there are over 20 rows.
                if (Repo.more.value[id] != false && rows.size > 20) item(key = "older") { ChatSingletons.chatSpinnerLambda(this) }
            }
            // Scrolled up away from the newest, a button takes the list back down to it.
            val away by remember { derivedStateOf { listState.firstVisibleItemIndex > 3 } }
            // Not scrolled away (as read before the list places the change), a message sent or come in is scrolled into view.
            val near = !away
            // The effect is keyed on the newest row's key, so it runs when a row is added at the
            // bottom. near is read at composition, before the list places the new row, so a reader
            // scrolled away is not pulled down.
            LaunchedEffect(rows.firstOrNull()?.key()) { if (near) listState.scrollToItem(0) }
            // away turns true once the first visible index passes 3, that is, from index 4 upward.
            if (away) IconBtn(Ic.download, { scope.launch(block = ScrollToTop(listState)) }, Modifier.align(Alignment.BottomEnd).padding(12.dp),
                contentDescription = "Latest")
        }
        // Composer shares reply and editing with the list and the menu, and clears them after
        // sending.
        Composer(id, reply, editing, group)
    }

    // listOfNotNull drops the secret-only choices in ordinary chats.
    if (chatMenu) ChoiceSheet(title.ifEmpty { "Chat" }, listOfNotNull(
        Choice(Ic.timer, "Disappearing messages") { timers = true },
        if (secret) Choice(Ic.shield, "Verify safety code") { Nav.push(Route.Verify(peer)) } else null,
        if (secret) Choice(Ic.lock, "End secret chat", danger = true) { endSecret = true } else null,
    )) { chatMenu = false }
    // A secret chat offers its own, shorter set of timers, without Off.
    if (timers) ChoiceSheet("Disappearing messages", (if (secret) SECRET_TIMERS else TIMERS).map { (secs, label) ->
        Choice(Ic.timer, label) { Repo.setTimer(id, secs) }
    }) { timers = false }
    // The flag is cleared first, then Repo ends the chat and the screen is popped.
    if (endSecret) Confirm("End secret chat?", "The chat and its messages go from both phones.", "End chat", onDismiss = { endSecret = false }) {
        endSecret = false; Repo.endSecret(id); Nav.pop()
    }
    // The menu is anchored to the bubble coordinates recorded for the message's id, or gets null
    // when none were recorded.
    menuFor.value?.let { m -> MessageMenu(m, group, bubbleBounds[m.id], { menuFor.value = null }, reply, editing, forward) }
    forward.value?.let { m -> ForwardSheet(m) { forward.value = null } }
}

/**
 * Keys must be unique across all rows. Days are prefixed with d and albums with a, so an album
 * never shares a key with its first message shown alone, and there is at most one unread divider.
 * A message uses its cid, and its id only when cid is empty.
 */
private fun ChatEntry.key(): String = when (this) {
    is ChatEntry.Day -> "d$label"
    is ChatEntry.Unread -> "unread"
    is ChatEntry.Msg -> m.cid.ifEmpty { m.id }
    is ChatEntry.Album -> "a" + ms.first().cid.ifEmpty { ms.first().id }
}

/**
 * The chat as list rows, newest first (the list is drawn bottom-up): day pills, the unread
 * divider above the first unread message, runs of one sender, and captionless photos and videos
 * sent together as one album.
 */
private fun chatRows(list: List<Message>, unread: Int, anchor: String?): List<ChatEntry> {
    // out is built oldest first and reversed at the end.
    val out = ArrayList<ChatEntry>()
    var i = 0
    var day = ""
    // This is the index of the first unread message. It is -1 when there is none, and the anchor's
    // index when an anchor is given (-1 if the anchor is not in the list). Otherwise it is
    // list.size - unread: 10 messages and 3 unread give 7.
    val firstUnread = if (unread == 0) -1 else if (anchor != null) list.indexOfFirst { it.id == anchor } else list.size - unread
    while (i < list.size) {
        val m = list[i]
        val d = dayLabel(ts(m.createdAt))
        // A day pill is added whenever the label differs from the previous one, before any
        // divider. After reversal and bottom-up drawing, the pill sits above the divider and both
        // sit above the message.
        if (d != day) { out += ChatEntry.Day(d); day = d }
        if (i == firstUnread) out += ChatEntry.Unread(unread)
        var j = i + 1
        // An album grows while the next message is also albumable, comes from the same sender,
        // arrives under a minute after the one before it, keeps the group under 10, and is not the
        // first unread, so the divider never lands inside an album. Photos at 0s, 20s and 90s give
        // an album of the first two, and the third stands alone.
        if (albumable(m)) while (j < list.size && j - i < 10 && albumable(list[j]) && list[j].from == m.from &&
            ts(list[j].createdAt) - ts(list[j - 1].createdAt) < 60_000 && j != firstUnread) j++
        val prev = list.getOrNull(i - 1)
        // first marks the start of a sender run: there is no previous message, or it has a
        // different sender, is a system message, or falls on another day.
        val first = prev == null || prev.from != m.from || prev.kind == "system" || dayLabel(ts(prev.createdAt)) != d
        val next = list.getOrNull(j)
        // last looks past the whole album at index j, so an album counts as one member of the run.
        val last = next == null || next.from != m.from || next.kind == "system"
        out += if (j - i > 1) ChatEntry.Album(list.subList(i, j), first, last) else ChatEntry.Msg(m, first, last)
        i = j
    }
    // asReversed returns a reversed view of out, newest first, to match the reverseLayout list.
    return out.asReversed()
}

/**
 * Only captionless images and videos that are not replies, not deleted and not video notes can be
 * grouped; anything else stays a single row.
 */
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
        // A count of 1 gives the singular text; any other count gives the plural.
        Text(if (n == 1) "1 new message" else "$n new messages", color = t.accent, style = T.tiny)
    }
}

/**
 * The composer: the reply or edit bar, the attachment tray, the text field with emoji and attach buttons, and send,
 * or the mic while there is nothing to send; a held mic records a voice note, shown in the voice bar until sent.
 * An empty message isn't sent. Typing tells the other side, at most every three seconds.
 */
@Composable
private fun Composer(chat: String, reply: androidx.compose.runtime.MutableState<Message?>, editing: androidx.compose.runtime.MutableState<Message?>,
                     group: Group?) {
    val t = p
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // text, tray, the voice draft and the note camera are keyed on chat, so switching chats starts
    // them fresh. The emoji, attach, poll and schedule toggles and typedAt are not keyed.
    var text by remember(chat) { mutableStateOf("") }
    var emoji by remember { mutableStateOf(false) }
    var attach by remember { mutableStateOf(false) }
    var poll by remember { mutableStateOf(false) }
    var schedule by remember { mutableStateOf(false) }
    var typedAt by remember { mutableStateOf(0L) }
    val tray = remember(chat) { mutableStateListOf<Attached>() }
    val voice = remember(chat) { VoiceDraft(ctx) }
    // The draft is discarded when the chat changes or the composer leaves composition, so an
    // unsent recording is dropped.
    DisposableEffect(voice) { VoiceDraftEffect(voice) }
    // The camera for video notes: a tap on the idle mic switches it between voice and video.
    val cam = remember(chat) { NoteCam(ctx) }
    var video by remember(chat) { mutableStateOf(false) }
    DisposableEffect(cam) { NoteCamEffect(cam) }
    val edit = editing.value
    // Entering edit mode loads the message's text from Repo.plain when it has an entry, and
    // otherwise from the message itself.
    LaunchedEffect(edit) { if (edit != null) text = Repo.plain.value[edit.id] ?: edit.text }
    fun add(uris: List<Uri>) = uris.forEach { uri ->
        val a = Attached(uri)
        // Each uri shows at once as a placeholder entry; its picked value stays null until the IO
        // work finishes.
        tray.add(a)
        scope.launch {
            val pk = withContext(Dispatchers.IO) { ComposerPickAction(a)(this) }
            // The index is looked up again after the IO work because the tray may have changed
            // meanwhile. If the entry was removed, at is -1 and nothing is written back.
            val at = tray.indexOf(a)
            if (at >= 0) { if (pk == null) tray.removeAt(at) else tray[at] = a.copy(picked = pk) }
            // The toast shows for any failed pick, even when that entry was removed in the
            // meantime.
            if (pk == null) Repo.toast("Couldn’t open that file.")
        }
    }
    val media = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { add(it) }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { add(it) }
    // Uploads run in Repo's scope, so leaving the chat doesn't cut a send short.
    fun send() {
        val r = reply.value
        // Order matters: an edit wins over attachments, and attachments win over text. Each early
        // return leaves text, reply and editing as they are.
        when {
            edit != null -> { if (text.isBlank()) return; Repo.edit(edit, text) }
            tray.isNotEmpty() -> {
                // Entries still being picked stay in the tray and are not sent.
                val picked = tray.filter { it.picked != null }; val caption = text
                if (picked.isEmpty()) return
                tray.removeAll(picked)
                // The caption goes only with the first item, while the reply goes with every item.
                // Three photos with "hi" send "hi" on the first and null on the other two.
                Repo.scope.launch { picked.forEachIndexed { i, a -> a.picked?.let { Repo.sendPicked(chat, it, caption.takeIf { i == 0 }, r, a.start, a.end) } } }
            }
            text.isBlank() -> return
            else -> Repo.sendText(chat, text, r)
        }
        // This runs only after an action was taken; caption was captured before text is cleared
        // here.
        text = ""; reply.value = null; editing.value = null
    }
    // @mention suggestions: the group's members whose name or username starts with the word being typed.
    val mentionQ = if (group != null) Regex("(?:^|\\s)@([A-Za-z0-9_.]*)$").find(text)?.groupValues?.get(1) else null
    val users by Repo.users.collectAsState()
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 10.dp, vertical = 6.dp)) {
        // mentionQ is the run of letters, digits, _ and . that follows an @ at the start of the
        // text or after whitespace, and ends the text. "hi @an" gives "an", and a bare trailing @
        // gives an empty query that matches everyone. Up to four members who have a username,
        // other than me, are listed. A tap drops the query and appends the username and a space,
        // so "hi @an" becomes "hi @anna ".
        if (mentionQ != null) group?.members.orEmpty().mapNotNull { users[it] }
            .filter { it.id != Repo.myId && it.username.isNotEmpty() && (it.username.startsWith(mentionQ, true) || it.name.startsWith(mentionQ, true)) }
            .take(4).forEach { u ->
                Text("${u.name}  @${u.username}", Modifier.fillMaxWidth().press { text = text.dropLast(mentionQ.length) + u.username + " " }
                    .padding(horizontal = 12.dp, vertical = 8.dp), color = t.text, style = T.small)
            }
        // The bar shows the edited message when editing, otherwise the reply target; editing takes
        // precedence.
        val quoted = edit ?: reply.value
        if (quoted != null) Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (edit != null) Ic.pencil else Ic.undo, null, Modifier.size(18.dp), tint = t.accent)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(if (edit != null) "Edit message" else "Reply to ${if (quoted.from == Repo.myId) "yourself" else Repo.nameOf(quoted.from)}",
                    color = t.accent, style = T.small)
                Text(Repo.preview(quoted), color = t.muted, style = T.tiny, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Cancelling clears both modes, but text is wiped only when an edit was open, so a
            // reply's drafted text is kept.
            IconBtn(Ic.close, { reply.value = null; if (editing.value != null) text = ""; editing.value = null }, size = 32.dp, contentDescription = "Cancel")
        }
        // The LazyRow iterates a copy of the tray, so indices stay valid for this pass.
        if (tray.isNotEmpty()) LazyRow(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val items = tray.toList()
            val content = ComposerItemTray(items, chat, tray)
            // The null key argument leaves items unkeyed, so they are tracked by position.
            items(items.size, null, ComposerItemContentType(ComposerNoContentType, items)) { i -> content(this, i) }
        }
        Row(verticalAlignment = Alignment.Bottom) {
            // While a voice draft is active, the voice bar takes the place of the attach button
            // and the text field.
            if (voice.active) Box(Modifier.weight(1f)) { VoiceBar(voice) }
            else {
                IconBtn(Ic.plus, { attach = true }, size = 46.dp, bg = Color.Transparent, contentDescription = "Attach")
                Field(text, {
                    text = it
                    val now = System.currentTimeMillis()
                    // Typing is sent only for non-blank text and at most once per 3000ms.
                    // Keystrokes at 0s, 1.2s and 3.5s send at 0s and 3.5s, and since typedAt
                    // starts at 0 the first keystroke always sends.
                    if (it.isNotBlank() && now - typedAt > 3000) { typedAt = now; Repo.sendTyping(chat) }
                }, "Message", Modifier.weight(1f).testTag("composer"), singleLine = false, maxLines = 6, endOnSet = true,
                    trailing = { IconBtn(Ic.smile, { emoji = !emoji }, size = 36.dp, bg = Color.Transparent, contentDescription = "Emoji") })
            }
            Spacer(Modifier.width(8.dp))
            when {
                // A finished recording (active but not recording) turns the button into send.
                // Sending runs in Repo.scope, so it can finish after the chat is left.
                voice.active && !voice.recording -> IconBtn(Ic.send, {
                    Repo.scope.launch { sendVoiceNote(voice, chat, reply.value) { reply.value = null } }
                }, size = 46.dp, filled = true, contentDescription = "Send voice message")
                // The mic appears only when there is no edit, the text is blank and the tray is
                // empty.
                edit == null && text.isBlank() && tray.isEmpty() ->
                    MicButton(voice, { Repo.toast("Hold to record, release to stop.") }, { Repo.toast("Voice messages stop at 5 minutes.") },
                        cam = cam, video = video, onToggle = { video = !video })
                else -> IconBtn(if (edit != null) Ic.check else Ic.send, { send() }, size = 46.dp, filled = true,
                    enabled = text.isNotBlank() || tray.any { it.picked != null }, contentDescription = "Send")
            }
        }
        // Emoji are appended to the end of text, and the panel's delete removes the last emoji
        // through Emoji.removeLast.
        if (emoji) EmojiPanel({ text += it }, { text = Emoji.removeLast(text) }, Modifier.fillMaxWidth().height(300.dp))
    }
    // The poll and scheduled choices become null in secret chats, and listOfNotNull drops them.
    if (attach) ChoiceSheet("Attach", listOfNotNull(
        Choice(Ic.image, "Photo or video") { media.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
        Choice(Ic.file, "File") { files.launch("*/*") },
        Choice(Ic.poll, "Poll") { poll = true }.takeIf { !Repo.isSecretChat(chat) },
        Choice(Ic.clock, "Scheduled messages") { schedule = true }.takeIf { !Repo.isSecretChat(chat) },
    )) { attach = false }
    if (poll) PollSheet(chat) { poll = false }
    // ScheduledSheet receives the current text and a callback that clears it once the text is
    // scheduled.
    if (schedule) ScheduledSheet(chat, text, { text = "" }) { schedule = false }
    // A recorded note goes as a picked video does.
    VideoNoteLayer(cam) { cam.send(chat, reply.value); reply.value = null }
}

/** A new poll: the question, two to ten options, one answer or several. */
@Composable
private fun PollSheet(chat: String, dismiss: () -> Unit) {
    var question by remember { mutableStateOf("") }
    // The poll starts with two empty options, the fewest it can be sent with.
    val options = remember { mutableStateListOf("", "") }
    var multi by remember { mutableStateOf(false) }
    Sheet(dismiss, "New poll") {
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Field(question, { question = it }, "Question", Modifier.fillMaxWidth())
            options.forEachIndexed { i, o -> Field(o, { options[i] = it }, "Option ${i + 1}", Modifier.fillMaxWidth()) }
            // The add chip disappears at ten options.
            if (options.size < 10) Chip("Add an option", false, Ic.plus) { options.add("") }
            SwitchRow(null, "Several answers", null, multi) { multi = it }
            // Sending needs a non-blank question and at least two non-blank options.
            val ok = question.isNotBlank() && options.count { it.isNotBlank() } >= 2
            Btn("Send poll", { Repo.sendPoll(chat, question, options.toList(), multi); dismiss() }, Modifier.fillMaxWidth(), enabled = ok)
        }
    }
}

/** Messages waiting to be sent at a set time: the composer's text can join them; each can be dropped. */
@Composable
private fun ScheduledSheet(chat: String, text: String, clear: () -> Unit, dismiss: () -> Unit) {
    val t = p
    val scope = rememberCoroutineScope()
    // null means not loaded yet; once failed is also set, the sheet shows the error instead of the
    // spinner.
    val sched = remember { mutableStateOf<List<Scheduled>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // runCatching turns a failed load into the failed flag; the load reruns only when chat
    // changes.
    LaunchedEffect(chat) { runCatching { Api.scheduled(chat) }.onSuccess { sched.value = it }.onFailure { failed = true } }
    Sheet(dismiss, "Scheduled messages") {
        // The send-later choices show only when the composer has text. Each schedules at now plus
        // its offset, clears the composer and closes the sheet.
        if (text.isNotBlank()) {
            val hour = 3_600_000L
            listOf("in an hour" to hour, "in 3 hours" to 3 * hour, "tomorrow" to 24 * hour).forEach { (label, ms) ->
                MenuItem(Ic.clock, "Send it $label") {
                    Repo.schedule(chat, text, System.currentTimeMillis() + ms); clear(); dismiss()
                }
            }
            Divider()
        }
        val list = sched.value
        when {
            list == null && failed -> Text("Couldn’t load scheduled messages.", Modifier.padding(horizontal = 22.dp, vertical = 12.dp), color = t.muted, style = T.body)
            list == null -> Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) { Spinner() }
            list.isEmpty() -> Text("Nothing scheduled here.", Modifier.padding(horizontal = 22.dp, vertical = 12.dp), color = t.muted, style = T.body)
            else -> list.forEach { s ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(s.text, color = t.text, style = T.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(fullTime(ts(s.sendAt)), color = t.muted, style = T.tiny)
                    }
                    // The entry and the list holder are handed to unscheduleAndRemove, launched in
                    // this sheet's scope.
                    IconBtn(Ic.trash, { scope.launch { unscheduleAndRemove(s, sched) } }, size = 36.dp, tint = t.danger, contentDescription = "Unschedule")
                }
            }
        }
    }
}

/** One picked file in the composer's tray: its picture (a file icon when it has none); a tap edits, the cross drops it. */
@Composable
private fun TrayItem(uri: Uri, onTap: () -> Unit, onRemove: () -> Unit) {
    val t = p
    Box(Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)).background(t.card).press(onClick = onTap)) {
        // The file icon is drawn first and the image over it, so the icon stays visible wherever
        // no image is drawn.
        Icon(Ic.file, null, Modifier.align(Alignment.Center).size(24.dp), tint = t.muted)
        AsyncImage(uri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        IconBtn(Ic.close, onRemove, Modifier.align(Alignment.TopEnd).padding(2.dp), size = 24.dp, contentDescription = "Remove")
    }
}

/** One attachment thumbnail in the composer's tray. */
private class ComposerItemTray(
    private val items: List<Attached>,
    private val chat: String,
    private val tray: SnapshotStateList<Attached>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val a = items[i]
        // The callbacks are remembered per entry and tray, so TrayItem keeps the same function
        // objects across recompositions.
        TrayItem(
            a.uri,
            remember(a, chat, tray) { AttachEditAction(a, chat, tray) },
            remember(tray, a) { AttachRemoveAction(tray, a) },
        )
    }
}

private class AttachEditAction(
    private val old: Attached,
    private val chat: String,
    private val tray: SnapshotStateList<Attached>,
) : () -> Unit {
    /**
     * The editor opens on the already-picked file when there is one, and otherwise on the original
     * uri; AttachPlaceCallback places the result.
     */
    override fun invoke() {
        Nav.overlay.value = Overlay.Edit(
            old.picked?.let { android.net.Uri.fromFile(it.file) } ?: old.uri,
            EditTarget(chat, onDone = AttachPlaceCallback(tray, old)))
    }
}

private class AttachPlaceCallback(
    private val tray: SnapshotStateList<Attached>,
    private val old: Attached,
) : Function3<Picked, Double, Double, Unit> {
    override operator fun invoke(pk: Picked, d: Double, ur: Double) {
        // The edited result replaces the old entry in place, keeping the tray's order. If old was
        // removed during the edit, the result is appended instead. The two Doubles from the editor
        // are stored on the new entry.
        val at = tray.indexOf(old)
        val new = Attached(android.net.Uri.fromFile(pk.file), pk, d, ur)
        if (at >= 0) tray[at] = new else tray.add(new)
    }
}

private class AttachRemoveAction(
    private val tray: SnapshotStateList<Attached>,
    private val old: Attached,
) : () -> Unit {
    /**
     * remove drops the first entry equal to old.
     */
    override fun invoke() { tray.remove(old) }
}

private suspend fun sendVoiceNote(
    draft: VoiceDraft,
    chat: String,
    reply: Message?,
    onClearReply: () -> Unit,
) {
    // take returns the file and its length, or null, in which case nothing is sent and the reply
    // stays. Seconds round to the nearest whole number with a floor of 1: 0.4 gives 1.0 and 2.6
    // gives 3.0.
    draft.take()?.let { (file, secs) ->
        Repo.sendVoice(chat, file, Math.round(secs.toDouble()).toDouble().coerceAtLeast(1.0), reply)
        // The reply is cleared only after sendVoice returns.
        onClearReply()
    }
}

private class VoiceDraftEffect(private val voice: VoiceDraft) : DisposableEffectResult {
    override fun dispose() { voice.discard() }
}

/**
 * These are the six reactions offered in the message menu, in order.
 */
private val quickReactions = listOf("❤️", "👍", "😂", "😮", "😢", "🙏")

/** Long-press menu of a message: react, reply, copy, edit, forward, show original, seen by, delete. */
@Composable
private fun MessageMenu(m: Message, group: Group?, at: LayoutCoordinates?, dismiss: () -> Unit, reply: androidx.compose.runtime.MutableState<Message?>,
                        editing: androidx.compose.runtime.MutableState<Message?>, forward: androidx.compose.runtime.MutableState<Message?>) {
    val mine = m.from == Repo.myId
    val text = Repo.plain.value[m.id] ?: m.text
    val translated = Repo.translated.collectAsState().value[m.id] != null
    var seenSheet by remember { mutableStateOf(false) }
    // The seen and doc sheets take the floating menu's place: once one is open the menu returns
    // early, and closing it also dismisses the menu.
    if (seenSheet) { SeenSheet(m, group) { seenSheet = false; dismiss() }; return }
    var docSheet by remember { mutableStateOf(false) }
    if (docSheet && group != null) { SharedSetupSheet(m, group) { docSheet = false; dismiss() }; return }
    // Drawn over the chat next to the pressed bubble, which the scrim leaves clear.
    FloatingMenu(at?.takeIf { it.isAttached }?.boundsInRoot(), mine, dismiss, null) {
        if (!m.pending && !m.deleted) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A chip is selected when my id is among those who gave that reaction. A tap dismisses
            // the menu and passes the emoji to Repo.react.
            quickReactions.forEach { e -> Chip(e, Repo.myId in m.reactions[e].orEmpty()) { dismiss(); Repo.react(m, e) } }
        }
        if (!m.deleted) {
            MenuItem(Ic.undo, "Reply") { dismiss(); editing.value = null; reply.value = m }
            // Copy is offered only for non-blank text, and only when the message is unencrypted or
            // has an entry in Repo.plain.
            if (text.isNotBlank() && (m.enc == null || Repo.plain.value[m.id] != null)) MenuItem(Ic.copy, "Copy") { dismiss(); copyText(text, "Copied") }
            // A failed photo, video or file goes again from the file its send kept; the failed bubble gives way to the new one.
            if (m.failed && m.kind != "voice" && !m.file?.local.isNullOrEmpty()) MenuItem(Ic.refresh, "Send again") {
                // Send again applies only to failed non-voice messages whose file kept a non-empty
                // local path.
                dismiss()
                val chat = Repo.chatOf(m)
                // The failed bubble is removed by cid before the retry starts, and the reply
                // target is looked up again among the chat's current messages.
                Repo.msgs.value += chat to Repo.msgs.value[chat].orEmpty().filter { it.cid != m.cid }
                Repo.scope.launch { retrySendPicked(chat, java.io.File(m.file!!.local), m, Repo.msgs.value[chat]?.find { it.id == m.replyTo?.id }) }
            }
            // Edit is offered only for my own text messages that have been sent.
            if (mine && m.kind == "text" && !m.pending) MenuItem(Ic.pencil, "Edit") { dismiss(); reply.value = null; editing.value = m }
            // Forward is hidden for pending messages and in secret chats, and ForwardSheet
            // likewise lists no secret chats.
            if (!m.pending && !Repo.isSecretChat(Repo.chatOf(m))) MenuItem(Ic.share, "Forward") { dismiss(); forward.value = m }
            // Show original and Translate are exclusive. A translated message offers Show
            // original; otherwise only other people's non-blank messages offer Translate.
            if (translated) MenuItem(Ic.translate, "Show original") { dismiss(); Repo.untranslate(m.id) }
            else if (!mine && text.isNotBlank()) MenuItem(Ic.translate, "Translate") { dismiss(); Repo.translate(listOf(m)) }
            if (mine && !m.pending) MenuItem(Ic.eye, "Seen by") { seenSheet = true }
            // A group's text message becomes a shared doc; its sharer can change or stop that.
            if (group != null && m.kind == "text" && !m.pending && (m.shared == null || mine))
                // Any member can share a sent group text message as a doc. Once it is shared, only
                // its sender sees Doc settings.
                MenuItem(Ic.note, if (m.shared == null) "Share as doc" else "Doc settings") { docSheet = true }
            if (mine && m.shared != null) MenuItem(Ic.close, "Stop sharing") { dismiss(); Repo.scope.launch { MessageMenuUnshareAction(m)(this) } }
            if (mine || group?.let { Repo.myId == it.owner || Repo.myId in it.admins } == true)
                MenuItem(Ic.trash, "Delete", danger = true) { dismiss(); Repo.delete(m) }
        }
    }
}

/** Pick a chat to forward [m] to. */
@Composable
private fun ForwardSheet(m: Message, dismiss: () -> Unit) {
    val chats = Repo.chats.collectAsState()
    val users = Repo.users.collectAsState()
    // Secret chats are left out of the forward targets.
    val ids = chats.value.keys.filter { !Repo.isSecretChat(it) }
    Sheet(dismiss, "Forward to") {
        LazyColumn(Modifier.fillMaxWidth()) {
            // Rows are indexed by position in ids, and items gets no keys here.
            val row = ForwardItemRow(ids, dismiss, m, chats, users)
            items(ids.size) { i -> row(this, i) }
        }
    }
}
