/*
 * Shows a contacts list made from the peers of the user's chats, with a user search on top whose
 * results are merged into the shared user map. WebContactsTab reads the repository's state flows,
 * holds the query and search state, and runs the search in an effect keyed on the query.
 * contactsBody then turns these values into lazy list items: the search box and invite card, the
 * search status and results, and the sorted peers.
 */
package com.mellarex.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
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
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Api
import com.mellarex.app.data.Net
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.p
import com.mellarex.app.ui.tabBarSpace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Contacts tab: the people from your chats, sorted by name, with a
 * debounced user search on top.
 */
@Composable
fun WebContactsTab() {
    val pal = p
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val chats by Repo.chats.collectAsState()
    val users by Repo.users.collectAsState()
    val presence by Repo.presence.collectAsState()
    val me by Repo.me.collectAsState()

    var q by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<User>?>(null) }
    var searching by remember { mutableStateOf(false) }
    var searchErr by remember { mutableStateOf(false) }
    // Changing q cancels and restarts this effect, delay included, so only a pause of 280 ms in
    // typing sends a request. A trimmed term under 2 characters, such as "a", clears results and
    // sends nothing.
    LaunchedEffect(q) {
        searching = false; searchErr = false
        val term = q.trim()
        if (term.length < 2) { results = null; return@LaunchedEffect }
        searching = true
        // The finally block resets the spinner only if this run is still active, leaving the flag
        // to the run that replaced it.
        try {
            // Debounce typing before hitting the search API.
            delay(280)
            val found = runCatching { Api.search(q.trim()) }
            // Cancellation is rethrown so a superseded search just stops instead of showing the
            // connection error.
            found.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            if (found.exceptionOrNull() != null) searchErr = true
            val list = found.getOrNull() ?: emptyList()
            // Found users are merged into the shared map by id, and a newer record replaces an
            // older one with the same id.
            Repo.users.value = Repo.users.value + list.associateBy { it.id }
            // The user's own account is left out of the results.
            results = list.filter { it.id != Repo.myId }
        } finally { if (isActive) searching = false }
    }

    // Chats without a peer, the user's own id and ids with no user record are dropped, and the
    // rest are sorted by name ignoring case.
    val peers = chats.values.mapNotNull { it.peer?.id }
        .filter { it != Repo.myId }
        .mapNotNull { users[it] }
        .sortedBy { it.name.lowercase() }
    // online only decides whether the "Online now" header is shown.
    val online = peers.filter { presence[it.id]?.online == true }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = tabBarSpace())) {
        contactsBody(online, peers, q, { q = it }, searching, results, pal, searchErr, ctx, me)
    }
}

/**
 * All state comes in as parameters, and edits to the search box go back through onQuery, which
 * sets q in the caller.
 */
private fun LazyListScope.contactsBody(
    online: List<User>,
    peers: List<User>,
    q: String,
    onQuery: (String) -> Unit,
    searching: Boolean,
    results: List<User>?,
    pal: Palette,
    searchErr: Boolean,
    ctx: Context,
    me: User?
) {
    item {
        Column(Modifier.padding(horizontal = 14.dp)) {
            Spacer(Modifier.height(2.dp))
            DiscoverySearch(q, onQuery, pal)
            // Invite card: shares a link through the system share sheet.
            Card(Modifier.fillMaxWidth().padding(top = 8.dp).clickable {
                val name = me?.name ?: "me"
                val share = "$name on Mellarex: ${Net.BASE.replace("/api", "")}/subscribe"
                // runCatching absorbs any failure to start the share chooser, so a tap that fails
                // does nothing.
                runCatching {
                    ctx.startActivity(android.content.Intent.createChooser(
                        android.content.Intent(android.content.Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, share),
                        "Share your invite"))
                }
            }) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Share my invite", color = pal.text, fontWeight = FontWeight.SemiBold)
                        Text("send a link + QR — friends in the same room scan it",
                            color = pal.muted, fontSize = 12.sp)
                    }
                    Text("↗", color = pal.accent, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
    // The section appears while searching, after an error, or once results exist, even if the list
    // is empty.
    if (results != null || searching || searchErr) item {
        SectionHeader("Results", pal)
        if (searching) Text("Searching…", color = pal.muted, fontStyle = FontStyle.Italic,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
        if (searchErr) Text("Couldn't search — check your connection.", color = pal.danger,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
    results?.let { resultItems(it, pal) }
    if (online.isNotEmpty()) item { SectionHeader("Online now", pal) }
    peers.forEach { u -> item { ContactRow(u, pal) } }
    // The hint shows only when there are no peers and no search results are showing.
    if (peers.isEmpty() && results == null) item {
        Text("Your contacts fill in as you join chat rooms — or find someone above.",
            color = pal.muted, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
    }
}
