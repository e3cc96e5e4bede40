/*
 * Renders an administrator console with overview, people, groups and reports tabs, backed by Api
 * fetches that are held in remembered state. Loading runs once on entry, again whenever a search
 * query settles, and again after an action finishes; each fetch absorbs its own failure, leaving
 * null or an empty list. Selecting a user or group replaces the whole screen with a detail view by
 * returning early, and the group view wins when both are set. The tab key in rtab decides which
 * items the list emits.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.Api
import com.mellarex.app.data.ReportsResp
import com.mellarex.app.data.User
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Palette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AdminScreen(onBack: () -> Unit) {
    // All state is remembered before the early returns below, so the tab, queries, loaded lists
    // and selection survive while a detail view is shown and are still there when it closes.
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<AdminStats?>(null) }
    val daily = remember { mutableStateOf<AdminDaily?>(null) }
    val reports = remember { mutableStateOf<ReportsResp?>(null) }
    // Holds the tab key; "overview" is the start tab, and any key other than "overview", "people"
    // or "groups" falls through to the reports list.
    val rtab = remember { mutableStateOf("overview") }
    val users = remember { mutableStateOf<List<User>>(emptyList()) }
    val userQ = remember { mutableStateOf("") }
    val selUser = remember { mutableStateOf<String?>(null) }
    val groups = remember { mutableStateOf<List<AdminGroupRow>>(emptyList()) }
    val groupQ = remember { mutableStateOf("") }
    val selGroup = remember { mutableStateOf<String?>(null) }

    // Fetches run one after another and fail independently: a failed call sets only its own value
    // to null, so stats can stay null (the overview shows its loading placeholder) while reports
    // still appear.
    suspend fun load() {
        stats.value = runCatching { Api.adminStats() }.getOrNull()
        daily.value = runCatching { Api.adminDaily() }.getOrNull()
        reports.value = runCatching { Api.adminReports() }.getOrNull()
    }

    // Both searches send the current query text as typed, and any failure replaces the list with
    // an empty one instead of keeping the previous results.
    suspend fun loadUsers() { users.value = runCatching { Api.adminUsers(userQ.value) }.getOrDefault(emptyList()) }
    suspend fun loadGroups() { groups.value = runCatching { Api.adminGroups(groupQ.value) }.getOrDefault(emptyList()) }

    // Keyed on Unit, so this runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { load(); loadUsers(); loadGroups() }
    // Each keystroke restarts the wait, so a search runs once the query stays unchanged for 250 ms.
    LaunchedEffect(userQ.value) { delay(250L); loadUsers() }
    LaunchedEffect(groupQ.value) { delay(250L); loadGroups() }

    // An open group takes precedence; closing it returns to the user that was open before.
    selGroup.value?.let { id ->
        AdminGroupDetail(id, { selGroup.value = null }, { scope.launch { load(); loadGroups() } }, onOpenUser = { selGroup.value = null; selUser.value = it })
        return
    }
    selUser.value?.let { uid ->
        AdminUserDetail(uid, onBack = { selUser.value = null }, afterAction = { scope.launch { loadUsers() } }, onOpenGroup = { selGroup.value = it })
        return
    }

    Col(Modifier.fillMaxSize().background(Palette.BG)) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.Filled.ArrowBack, null, tint = Palette.Text) }
            // Each entry's first element is compared with rtab to mark the selected pill and is
            // stored on click; the second is the label shown.
            for (t in ts) Pill(t.second, rtab.value == t.first, { rtab.value = t.first }, Modifier.padding(end = 6.dp))
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (rtab.value) {
                "overview" -> {
                    // If stats has not loaded, a single placeholder item is emitted and
                    // return@LazyColumn leaves the list builder, so the daily figures and the
                    // reset card are not shown either.
                    val s = stats.value ?: run { item { Empty("Loading…") }; return@LazyColumn }
                    item {
                        Column {
                            ScreenTitle("Platform", "Overview")
                            Row {
                                StatCard(s.users.toString(), "Users", Modifier.weight(1f))
                                StatCard(s.groups.toString(), "Groups", Modifier.weight(1f))
                            }
                            Row {
                                StatCard(s.posts.toString(), "Posts", Modifier.weight(1f))
                                StatCard(s.messages.toString(), "Messages", Modifier.weight(1f))
                            }
                        }
                    }
                    // The daily section appears only when that fetch succeeded, independent of
                    // stats.
                    daily.value?.let { d ->
                        item { SectionHead("Daily Active Users (14d)") }
                        item { Card { Col { StatCard(d.jobs1d.toString(), "Maintenance jobs (24h)"); StatCard("${d.members1d} / ${d.users}", "Members active / total") } } }
                    }
                    item { SectionHead("Danger zone") }
                    item {
                        Card {
                            Col {
                                // The typed password is remembered inside this list item's
                                // composition, not with the screen's other state.
                                val rpw = remember { mutableStateOf("") }
                                OutlinedTextField(value = rpw.value, onValueChange = { rpw.value = it }, label = { Text("Confirm with account password") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                                // The button stays disabled while the field is empty, so the reset
                                // call always receives a non-empty password.
                                Button(onClick = {
                                    scope.launch {
                                        // Success and failure are folded into one toast text, e.g.
                                        // an error with message "forbidden" shows "Failed:
                                        // forbidden"; either way the field is cleared and load()
                                        // refreshes the overview.
                                        val res = runCatching { Api.systemReset(rpw.value) }
                                        Toast.make(res.fold({ "Instance wiped" }, { "Failed: ${it.message}" }), LONG)
                                        rpw.value = ""; load()
                                    }
                                }, modifier = Modifier.padding(top = 6.dp), colors = ButtonDefaults.buttonColors(containerColor = Palette.Crit, contentColor = Color.White), enabled = rpw.value.isNotEmpty()) {
                                    Text("Reset instance (wipe all data)")
                                }
                                Muted("Removes all groups, assets, reports and media. Accounts remain.")
                            }
                        }
                    }
                }
                "people" -> {
                    // Each edit updates userQ, which restarts the debounced search effect above.
                    item { OutlinedTextField(value = userQ.value, onValueChange = { userQ.value = it }, label = { Text("Search…") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                    // Items are keyed by user id, so ids must be unique in the list, as LazyColumn
                    // rejects duplicate keys. Tapping a card sets selUser, which on the next
                    // composition replaces this screen with the user detail.
                    items(users.value, key = { it.id }) { u ->
                        Card(Modifier.clickable { selUser.value = u.id }) {
                            Column(Modifier.fillMaxWidth()) {
                                // For handle "ana" with isAdmin true this reads "@ana  ·  ADMIN";
                                // a null fullName simply drops its line.
                                Text("@${u.handle}" + if (u.isAdmin) "  ·  ADMIN" else "", style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.Text))
                                u.fullName?.let { Muted(it) }
                                Muted("${u.email}  ·  ${u.groupCount} groups")
                            }
                        }
                    }
                }
                "groups" -> {
                    item { OutlinedTextField(value = groupQ.value, onValueChange = { groupQ.value = it }, label = { Text("Search…") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                    // Only the groups tab shows an empty-state item; an empty user list shows just
                    // the search field.
                    if (groups.value.isEmpty()) item { Empty("No groups.") }
                    items(groups.value, key = { it.id }) { g ->
                        Card(Modifier.clickable { selGroup.value = g.id }) {
                            Column(Modifier.fillMaxWidth()) {
                                // For name "Chess" and slug "club" the title reads "Chess ·
                                // #club"; with a null slug only the name shows.
                                Text(g.name + if (g.slug != null) " · #${g.slug}" else "", style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.Text))
                                // When g.admin is empty the prefix falls back to "Admin:", so
                                // creator "bob" with 3 members reads "Admin: bob · 3 members".
                                Muted("${g.admin.ifEmpty { "Admin:" }} ${g.creator} · ${g.members} members")
                                if (g.description.isNotEmpty()) Muted(g.description)
                            }
                        }
                    }
                }
                else -> {
                    // Same early exit as the overview: with no reports response yet, one
                    // placeholder item is emitted and nothing else.
                    val r = reports.value ?: run { item { Empty("Loading…") }; return@LazyColumn }
                    if (r.reports.isEmpty()) item { Empty("No reports.") }
                    items(r.reports, key = { it.id }) { rp ->
                        Card {
                            Column(Modifier.fillMaxWidth()) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(rp.target, modifier = Modifier.weight(1f), style = TextStyle(fontWeight = FontWeight.Bold, color = Palette.Crit))
                                    // The status pill is highlighted only for "pending", and its
                                    // click does nothing.
                                    Pill(rp.status, rp.status == "pending", {})
                                }
                                Text("#${rp.id} · from @${rp.reporterHandle} · ${rp.category}", style = TextStyle(fontSize = 12.sp, color = Palette.TextXS))
                                Text(rp.body, modifier = Modifier.padding(vertical = 6.dp))
                                if (rp.adminNote.isNotEmpty()) Text("Resolution: ${rp.adminNote}", style = TextStyle(fontSize = 12.sp, color = Palette.TextXS), modifier = Modifier.padding(bottom = 6.dp))
                                // Resolve and Dismiss appear only on pending reports, so a handled
                                // report offers no actions here.
                                if (rp.status == "pending") {
                                    Row {
                                        // Any failure of resolveReport is discarded, but load()
                                        // runs anyway, so the list shows whatever the server
                                        // returns afterwards.
                                        Button(onClick = { scope.launch { runCatching { Api.resolveReport(rp.id, "resolved", "Action taken") }; load() } }, colors = ButtonDefaults.buttonColors(containerColor = Palette.Cyan, contentColor = Color(0xFF0F0014))) { Text("Resolve") }
                                        Spacer(Modifier.width(6.dp))
                                        // Dismiss follows the same path with status "dismissed"
                                        // and its own note.
                                        OutlinedButton(onClick = { scope.launch { runCatching { Api.resolveReport(rp.id, "dismissed", "No action needed") }; load() } }) { Text("Dismiss") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
