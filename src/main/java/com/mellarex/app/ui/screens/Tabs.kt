/*
 * Builds the Contacts, Calls and Settings screens, plus the hub tiles and the row composables they
 * share. Each screen reads live state from Repo's flows through collectAsState, so it recomposes
 * when that data changes. Contacts runs a debounced server search; while a query is active, the
 * results replace the normal list of online and known peers. Calls and the hub tiles both read the
 * call log, and opening Calls as a pushed page stores a seen time that HubTiles uses to trim its
 * missed-call badge. Taps route through Nav, and call-back buttons go through Perms before
 * Calls.start.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.Calls
import com.mellarex.app.data.Api
import com.mellarex.app.data.CallLog
import com.mellarex.app.data.Premium
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.duration
import com.mellarex.app.data.lastSeenText
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.T
import com.mellarex.app.ui.Badge
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.Verified
import com.mellarex.app.ui.glass
import com.mellarex.app.ui.press
import com.mellarex.app.ui.p
import com.mellarex.app.ui.tabBarSpace
import com.mellarex.app.update.Updater
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Space the floating tab bar needs at the list's bottom; when the tabs
 *  aren't shown (a sub-page), reserve the navigation-bar room plus a margin
 *  instead. */
@Composable
private fun bottomSpace(pushed: Boolean): Dp =
    if (pushed) WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 24.dp
    else tabBarSpace()

/* ── Shared list pieces ──────────────────────────────────────── */

@Composable
private fun HubTile(icon: ImageVector, label: String, count: Int, modifier: Modifier, onClick: () -> Unit) {
    val p = p
    // The whole tile is one press target with haptic feedback, so the icon, badge and label all
    // share the same click.
    Column(
        modifier = modifier.glass(RoundedCornerShape(22.dp)).press(scale = 0.93f, haptic = true, onClick = onClick).padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(p.accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(22.dp), tint = p.accent) }
            // The badge shows at most 9.
            Badge(count.coerceAtMost(9), Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-4).dp))
        }
        Text(
            label, color = p.text, style = T.small, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp, start = 6.dp, end = 6.dp),
        )
    }
}


/**
 * With onBack set, this is a pushed page with a back arrow and navigation-bar padding; with it
 * null, it is a tab that leaves room for the floating bar.
 */
@Composable
fun ContactsTab(onBack: (() -> Unit)? = null) {
    val p = p
    val context = LocalContext.current
    val chats by Repo.chats.collectAsState()
    val users by Repo.users.collectAsState()
    val presence by Repo.presence.collectAsState()

    // q holds the raw field text, and null results means no search is active, so the normal list
    // shows. busy drives the field spinner, and searchFailed picks the error wording over the
    // no-match wording.
    var q by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<User>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var searchFailed by remember { mutableStateOf(false) }

    // The effect is keyed on q, so every keystroke cancels the previous run and starts a new one.
    // The delay below therefore acts as a 280 ms debounce, and only the last pause in typing
    // reaches Api.search.
    LaunchedEffect(q) {
        busy = false; searchFailed = false
        // Fewer than two characters after trimming ends search mode. For example, "a" or " b "
        // gives null results and the normal list returns, while "ab " is trimmed to "ab" and
        // searched.
        if (q.trim().length < 2) { results = null; return@LaunchedEffect }
        busy = true
        // Cancellation from a newer keystroke is rethrown, so a superseded query never sets
        // searchFailed. The finally clears busy only while the run is still active, so a cancelled
        // run cannot hide the spinner of the search that replaced it.
        try {
            delay(280)
            // Search the server. A network failure stays distinct from a real
            // "no results".
            val found = runCatching { Api.search(q.trim()) }.onFailure { if (it is CancellationException) throw it; searchFailed = true }.getOrDefault(emptyList())
            // Found users are merged into the shared cache by id, replacing any cached entry with
            // the same id. The signed-in user is then dropped from what is shown.
            Repo.users.value = Repo.users.value + found.associateBy { it.id }
            results = found.filter { it.id != Repo.myId }
        } finally { if (isActive) busy = false }
    }

    // Peers come from chats that have a peer, minus the signed-in user's own id. known keeps only
    // peers whose User is already cached, so a peer missing from Repo.users is not listed.
    val peerIds = chats.values.mapNotNull { it.peer?.id }.filter { it != Repo.myId }
    val known = peerIds.mapNotNull { users[it] }
    // Online status comes from live presence only: a peer with no presence entry counts as offline
    // here.
    val online = known.filter { presence[it.id]?.online == true }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomSpace(onBack != null))) {
        item {
            // The invite goes through a chooser, so the user picks the target app each time.
            TabTitle(
                "Contacts", onBack,
                trailing = {
                    // Share the invite link with people not on the app yet.
                    IconBtn(Ic.invite, onClick = {
                        val share = android.content.Intent(android.content.Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(android.content.Intent.EXTRA_TEXT,
                                "Chat with me on Parley: https://web.parley.example — my username is @${Repo.me.value?.username}")
                        context.startActivity(android.content.Intent.createChooser(share, "Invite friends"))
                    }, contentDescription = "Invite friends")
                },
            )
        }
        // Every edit updates q, which restarts the search effect above.
        item {
            Field(
                value = q, onValueChange = { q = it },
                label = "Find people by name or @username",
                leadingIcon = Ic.search, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                trailing = { if (busy) Spinner(size = 18.dp) },
            )
        }

        // While a search is active, this block ends the list early with return@LazyColumn. Quick
        // access, online and your-people sections stay hidden until the query drops below two
        // characters.
        results?.let { res ->
            item { SectionLabel("Search results") }
            // The message waits for busy to clear, so an empty list left from the previous query
            // does not flash a "no one found" line during the debounce.
            if (res.isEmpty() && !busy) item {
                Text(
                    if (searchFailed) "Couldn’t search right now. Check your connection."
                    else "No one found for “$q”.",
                    color = p.muted, style = T.body, modifier = Modifier.padding(22.dp),
                )
            }
            // Keys carry a section prefix (s, o, p) because one user can appear in both the online
            // and your-people sections, and LazyColumn keys must be unique across the whole list.
            items(res, key = { "s" + it.id }) { u -> PersonRow(u) { Nav.openChat(u.id) } }
            return@LazyColumn
        }

        item { QuickAccess() }
        if (online.isNotEmpty()) {
            item { SectionLabel("Online now · ${online.size}") }
            items(online, key = { "o" + it.id }) { u -> PersonRow(u) { Nav.openChat(u.id) } }
        }

        item { SectionLabel("Your people") }
        if (known.isEmpty()) item {
            Empty(Ic.contacts, "No chats yet", "Use search above to add someone — or Discover to meet strangers.")
        }
        // Sorting is case-insensitive by name, so "bob" and "Bob" sort together ahead of "Carol".
        items(known.sortedBy { it.name.lowercase() }, key = { "p" + it.id }) { u ->
            PersonRow(u, trailing = { IconBtn(Ic.user, ContactsProfileAction(u), contentDescription = "Profile") }) { Nav.openChat(u.id) }
        }
    }
}

/** Quick ways in from Contacts: a new group and My Notes. */
@Composable
private fun QuickAccess() {
    Row(Modifier.padding(14.dp, 8.dp)) {
        Chip("New group", false, Ic.group) {
            Nav.push(Route.NewGroup)
        }
        Spacer(Modifier.width(8.dp))
        Chip("My Notes", false, Ic.note) {
            // Opening a chat with one's own id is how My Notes is reached, the same as in the hub
            // tile and the settings row.
            Nav.openChat(Repo.myId)
        }
    }
}

/* ── Chrome shared by the tabs ─────────────────────────── */

/** Large title for the Contacts/Calls pages, with an optional leading back
 *  arrow and trailing actions. */
@Composable
private fun TabTitle(title: String, onBack: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    val p = p
    // Start padding narrows from 20 to 12 dp when a back arrow leads, and statusBarsPadding keeps
    // the title below the status bar.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = if (onBack != null) 12.dp else 20.dp, end = 14.dp, top = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconBtn(Ic.back, onClick = onBack, contentDescription = "Back")
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) lets the title take the spare width, pushing the trailing actions to the end.
        Text(title, color = p.text, style = T.title, modifier = Modifier.weight(1f))
        trailing()
    }
}


/**
 * Shows one call-log row. Tapping opens the chat with the other party, and the trailing button
 * calls back with the same media type.
 */
@Composable
internal fun CallRow(log: CallLog, u: User?) {
    val p = p
    // Only incoming missed calls turn red; an outgoing missed call means the other side did not
    // answer.
    val missed = log.status == "missed" && !log.outgoing
    // This is talk time, counted from answer to end and divided by 1000; it is 0 when either time
    // is absent. If ts gives 10,000 and 73,500, the result is 63.5.
    val dur = if (log.answeredAt != null && log.endedAt != null)
        (ts(log.endedAt) - ts(log.answeredAt)) / 1000.0
    else 0.0
    // The other party is the recipient for outgoing calls and the caller for incoming ones.
    val peer = if (log.outgoing) log.to else log.from
    Row(
        Modifier.fillMaxWidth().press(scale = 0.98f, onClick = { Nav.openChat(peer) }).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(u, 50.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                u?.name ?: "…", color = if (missed) p.danger else p.text, style = T.bodyB,
                fontWeight = FontWeight.ExtraBold, maxLines = 1,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (log.outgoing) Ic.outArrow else Ic.inArrow, null, Modifier.size(14.dp),
                    tint = if (missed) p.danger else p.muted,
                )
                Spacer(Modifier.width(4.dp))
                // Order matters: missed and declined win over duration, and a call with no
                // measured talk time falls back to showing its direction.
                val status = when {
                    log.status == "missed" -> if (log.outgoing) "No answer" else "Missed"
                    log.status == "declined" -> "Declined"
                    dur > 0 -> duration(dur)
                    else -> if (log.outgoing) "Outgoing" else "Incoming"
                }
                Text("$status · ${shortTime(ts(log.startedAt))}", color = p.muted, style = T.small)
            }
        }
        // Calls.start is passed as the callback to Perms.forCall, so the call is started from
        // there rather than directly by the tap.
        IconBtn(if (log.video) Ic.video else Ic.phone, onClick = {
            Perms.forCall(log.video) { Calls.start(peer, log.video) }
        }, size = 42.dp, contentDescription = "Call back")
    }
}

/** Calls — recent voice and video calls with the All / Missed filter. When
 *  opened as a pushed page, it marks calls as seen, clearing the hub badge. */
@Composable
fun CallsTab(onBack: (() -> Unit)? = null) {
    val calls by Repo.callLog.collectAsState()
    val users = Repo.users.collectAsState()
    val loaded by Repo.callsLoaded.collectAsState()
    var filter by remember { mutableStateOf("all") }
    // Loads the log when the page enters composition; the loaded flag tells an empty log apart
    // from one not fetched yet.
    LaunchedEffect(Unit) { Repo.loadCalls() }
    // Only the pushed page records a seen time. HubTiles uses that time as a lower bound, so
    // missed calls from before this visit stop counting toward its badge.
    if (onBack != null) LaunchedEffect(Unit) {
        Repo.prefs.update { it.copy(callsSeenAt = System.currentTimeMillis()) }
    }
    // The Missed filter uses the same rule as CallRow's red state: status missed and not outgoing.
    val list = calls.filter { filter == "all" || (it.status == "missed" && !it.outgoing) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomSpace(onBack != null))) {
        item { TabTitle("Calls", onBack) }
        item {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                Chip("All", filter == "all", onClick = { filter = "all" })
                Spacer(Modifier.width(8.dp))
                Chip("Missed", filter == "missed", onClick = { filter = "missed" })
            }
        }
        // The spinner shows only while nothing has arrived and loading has not finished. After
        // that, an empty list gets the empty state, worded by the current filter.
        if (list.isEmpty() && calls.isEmpty() && !loaded) {
            item { Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) { Spinner(size = 28.dp) } }
        } else if (list.isEmpty()) item {
            Empty(
                Ic.phone,
                if (filter == "all") "No calls yet" else "No missed calls",
                "Start a voice or video call from any chat.",
            )
        }
        items(list.size, key = { list[it].id }) { CallsTabItemRow(list, users)(this, it) }
    }
}

/** The three hub tiles: Contacts, Calls (with the missed-call count) and
 *  My Notes. */
@Composable
internal fun HubTiles() {
    val calls by Repo.callLog.collectAsState()
    val prefs by Repo.prefs.flow.collectAsState()
    // now is read on each recomposition, so the 24-hour window only moves when this composable
    // recomposes.
    val now = System.currentTimeMillis()
    // Missed incoming calls from the last 24h that came in after the Calls
    // page was last opened.
    val missed = calls.count {
        // The cutoff is the later of 24 hours ago and callsSeenAt. If Calls was seen two hours
        // ago, only calls from those two hours count; if it was seen three days ago, the whole
        // last day counts.
        it.status == "missed" && !it.outgoing &&
            ts(it.startedAt) > maxOf(now - 86_400_000L, prefs.callsSeenAt)
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Contacts and My Notes always pass a zero count; only the Calls tile gets a real number.
        HubTile(Ic.contacts, "Contacts", 0, Modifier.weight(1f)) { Nav.push(Route.Contacts) }
        HubTile(Ic.phone, "Calls", missed, Modifier.weight(1f)) { Nav.push(Route.Calls) }
        HubTile(Ic.note, "My Notes", 0, Modifier.weight(1f)) { Nav.openChat(Repo.myId) }
    }
}

/** A person row: avatar with online state, name and a sub-line (defaults to
 *  @username · last seen), with optional trailing content. */
@Composable
fun PersonRow(u: User, subtitle: String? = null, trailing: @Composable (() -> Unit)? = null, onClick: () -> Unit) {
    val p = p
    val presence by Repo.presence.collectAsState()
    // Live presence wins over the User's own fields, which are used only when there is no presence
    // entry for this id.
    val online = presence[u.id]?.online ?: u.online
    val lastSeen = presence[u.id]?.lastSeen ?: u.lastSeen
    Row(
        Modifier.fillMaxWidth().press(scale = 0.98f, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(u, 50.dp, online = online)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a short name take only its own width, so the verified mark
                // sits right after it, while a long name still shrinks and ellipsizes.
                Text(u.name, modifier = Modifier.weight(1f, fill = false), color = p.text, style = T.bodyB, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (u.verified) { Spacer(Modifier.width(4.dp)); Verified(15.dp) }
            }
            Text(
                subtitle ?: run {
                    val last = lastSeen
                    "@${u.username} · ${lastSeenText(online, last)}"
                },
                color = if (online && subtitle == null) p.accent else p.muted, style = T.small, maxLines = 1,
            )
        }
        trailing?.invoke()
    }
}

/** Settings — profile hero, features, preferences, support and sign-out. */
@Composable
fun SettingsTab(showBack: Boolean = false) {
    val p = p
    val me by Repo.me.collectAsState()
    val prefs by Repo.prefs.flow.collectAsState()
    var confirmSignOut by remember { mutableStateOf(false) }
    // Nothing renders until the signed-in user is loaded; until then, the early return leaves the
    // screen blank.
    val u = me ?: return

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomSpace(showBack))) {
        // The hero gets a back action that pops navigation, but only on the pushed page.
        item { ProfileHero(u, if (showBack) ({ Nav.pop() }) else null) }

        // Title shown when this opens as a pushed page.
        if (showBack) item { TabTitle("More", onBack = null, trailing = {}) }

        item { SectionLabel("Features") }
        item {
            Card {
                // My Notes is shown here unless this opens as a pushed page.
                if (!showBack) {
                    SetRow(Ic.note, "My Notes", "Ideas, links and files, just for you",
                        onClick = { Nav.openChat(Repo.myId) })
                    Divider()
                }
                // The row goes to the companion page when a companion config exists, and to setup
                // otherwise.
                SetRow(
                    Ic.sparkle, "My companion", "Teacher, coach, friend or partner",
                    onClick = { Nav.push(if (Repo.companion.value.cfg != null) Route.Companion else Route.CompanionSetup) },
                )
                Divider()
                val aiEnabled by Premium.ai.collectAsState()
                val premium by Premium.status.collectAsState()
                // The first match wins. With AI off it reads "Coming soon" even for an active
                // subscriber; after that come active, then not required, then the feature line.
                val premiumSub = when {
                    !aiEnabled -> "Coming soon"
                    premium.active -> "On"
                    !premium.required -> "Free right now"
                    else -> "Translation and AI companions"
                }
                SetRow(Ic.crown, "Premium", premiumSub, onClick = { Nav.push(Route.Premium) })
                Divider()
                SetRow(Ic.group, "New group", onClick = { Nav.push(Route.NewGroup) })
            }
        }

        // Preferences — how the app looks and behaves, privacy and the app lock.
        item { SectionLabel("Preferences") }
        item {
            Card {
                SetRow(Ic.moon, "Appearance", "Theme, colour, text size, app icon",
                       onClick = { Nav.push(Route.Appearance) })
                Divider()
                SetRow(Ic.bell, "Notifications and sounds", onClick = { Nav.push(Route.Notifications) })
                Divider()
                SetRow(Ic.phone, "Messages and calls check",
                       "When Parley is closed", onClick = { Nav.push(Route.Delivery) })
                Divider()
                SetRow(Ic.shield, "Privacy and security",
                       "Last seen, photo, stories, blocked", onClick = { Nav.push(Route.Privacy) })
                Divider()
                // Any stored PIN that is not empty counts as the lock being on.
                SetRow(Ic.fingerprint, "App lock", if (prefs.lockPin.isNotEmpty()) "On" else "Off",
                       onClick = { Nav.push(Route.LockSettings) })
                Divider()
                SetRow(Ic.data, "Data and language",
                    "Low-data mode, backup, translation, calls",
                    onClick = { Nav.push(Route.DataLang) })
            }
        }

        // The management section is built only for users flagged as admin.
        if (u.admin) {
            item { SectionLabel("Management") }
            item {
                Card {
                    SetRow(Ic.shield, "Users", onClick = { Nav.push(Route.Admin) })
                    Divider()
                    SetRow(Ic.map, "Blueprint", "A live map of how Veep works", onClick = { Nav.push(Route.Blueprint) })
                }
            }
        }

        item { SectionLabel("Support") }
        item {
            Card {
                SetRow(Ic.help, "About Parley", "Version 1.0.74", onClick = { Nav.push(Route.About) })
                Divider()
                SetRow(Ic.refresh, "Check for updates", onClick = { Updater.check(true) })
                Divider()
                // Tapping Sign out only raises the dialog below. Repo.logout runs from its confirm
                // action, and dismissing just clears the flag.
                SetRow(Ic.logout, "Sign out", danger = true, chevron = false, onClick = { confirmSignOut = true })
            }
        }
    }
    if (confirmSignOut) Confirm("Sign out?", "Your chats stay on this phone.", "Sign out", onDismiss = { confirmSignOut = false }) {
        Repo.logout()
    }
}
