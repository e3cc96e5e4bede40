/*
 * Builds the web Contacts list content and the web Calls tab as lazy-list items. The contacts
 * builder picks one of two layouts from the search state: a results mode or a browse mode with
 * recent users, an invite card and all contacts. The Calls tab reads the call log and users from
 * Repo flows and starts one load when it enters composition. It then filters calls by a local
 * missed-only flag and groups them by day label. Small helpers send the invite share sheet and
 * start a call again with the logged call's video setting.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.call.Calls
import com.mellarex.app.data.CallLog
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.dayLabel
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.p
import com.mellarex.app.ui.tabBarSpace

/*
== Contacts tab list content (web) ==
Note: while a search has results, only those are listed; otherwise recent users,
the invite card and all contacts.
*/
private fun LazyListScope.contactsListContent(
    recent: List<User>,
    contacts: List<User>,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    results: MutableState<List<User>?>,
    palette: Palette,
    lookup: MutableState<String>,
    context: Context,
    me: State<User?>,
) {
    item { SectionHeader("Contacts", titleSize = 24.sp) }
    item { ContactSearchField(query, searching) }
    // Read once, so both branches use the same snapshot; null means no search is active, while any
    // non-null list, even an empty one, switches to results mode.
    val found = results.value
    if (found != null) {
        item { Label("Results") }
        // While searching is true an empty result shows no hint, only an empty card, so the hint
        // does not flash before results arrive.
        if (found.isEmpty() && !searching.value) {
            item { NoResults(palette, lookup, query) }
        }
        item {
            ListCard {
                // A divider goes before every row except the first, so three users give two
                // dividers.
                found.forEachIndexed { index, user ->
                    if (index > 0) Divider()
                    ContactRow(user)
                }
            }
        }
    } else {
        if (recent.isNotEmpty()) {
            item { Label("Recent") }
            item { RecentRow(recent, palette) }
        }
        item { InviteCard(palette, context, me) }
        if (contacts.isEmpty()) {
            item { Empty(Ic.contacts, "No contacts yet", "People you add show up here.") }
        } else {
            item {
                ListCard {
                    contacts.forEachIndexed { index, user ->
                        if (index > 0) Divider()
                        ContactRow(user)
                    }
                }
            }
        }
    }
}

// Horizontal row of recent users, keyed by user id.
private fun LazyListScope.recentRowContent(list: List<User>, palette: Palette) {
    // Keys keep each recent user's item identity across list changes; Compose rejects duplicate
    // keys.
    items(list, key = { it.id }) { user -> RecentUser(user, palette) }
}

/**
 * Writing through the MutableState makes every composable that reads query recompose.
 */
private fun setQuery(query: MutableState<String>, value: String) {
    query.value = value
}

// Opens the share sheet with an invite text that carries the own username.
private fun inviteFriends(context: Context, me: State<User?>) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
    // A null user is concatenated as the text null after the @ sign.
    val user = me.value
    // Wrapping in a chooser shows the app picker each time instead of reusing a default target.
    context.startActivity(
        Intent.createChooser(
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "Chat with me on Parley: https://web.parley.example \u2014 my username is @" + user?.username,
            ),
            "Invite friends",
        )
    )
}

/*
== Contact list card wrapper (web) ==
Note: list-card frame around a group of rows.
*/
@Composable
private fun ListCard(content: @Composable () -> Unit) {
    Card { content() }
}

/*
== Calls tab (web) ==
Note: web call log grouped by day, optionally limited to missed incoming calls.
*/
@Composable
fun WebCallsTab() {
    val p = p
    val callLog by Repo.callLog.collectAsState()
    val users by Repo.users.collectAsState()
    // The remember flag resets to All whenever the tab leaves composition.
    var missedOnly by remember { mutableStateOf(false) }
    // Keyed on Unit, so loadCalls runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Repo.loadCalls() }
    val loaded by Repo.callsLoaded.collectAsState()
    // With missedOnly false every call passes; with true only incoming calls whose status is
    // missed pass, so an outgoing missed call is hidden.
    val entries = callLog.filter { !missedOnly || (it.status == "missed" && !it.outgoing) }
    // groupBy keeps keys in first-seen order, so day sections follow the order of callLog.
    val groups = entries.groupBy { dayLabel(ts(it.startedAt)) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = tabBarSpace()),
    ) {
        item { SectionHeader("Calls", titleSize = 24.sp) }
        item {
            FilterBar(
                chips = listOf("All", "Missed"),
                selected = if (missedOnly) 1 else 0,
                onSelect = { missedOnly = it == 1 },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // Placeholder rows show only while loading is not confirmed and no calls are cached; a
        // finished empty load falls through to the empty message.
        if (loaded != true && callLog.isEmpty()) {
            item { EmptyRows() }
        } else if (entries.isEmpty()) {
            item { Empty(Ic.phone, if (missedOnly) "No missed calls" else "No calls yet", "Start a voice or video call from any chat.") }
        } else {
            // Each day emits a label item followed by its calls, keyed by call id.
            groups.forEach { (label, rows) ->
                item { Label(label) }
                items(rows, key = { it.id }) { call -> WebCallRow(call, users.byId(call.other)) }
            }
        }
    }
}

// Call-again action of a web call row.
private fun startCall(userId: String, call: CallLog) {
    // Passing call.video repeats the call as voice or video, matching the logged call.
    Calls.start(userId, call.video)
}
