/*
 * Renders the admin panel in Compose. The panel has a tabbed overview (stats, charts, sign-up
 * settings and an instance reset), searchable account and group lists, a reports list, and detail
 * pages for one account and one group. AdminScreen owns the state holders and passes them down, so
 * children write results back into the same holders. Which page shows is chosen in order: the open
 * group first, then the selected user, else the tabs. Most actions launch on the composition's
 * coroutine scope, catch their failure, and then reload the affected data so the page shows what
 * the server holds. The search fields only write query text, and keyed effects wait 250 ms before
 * querying.
 */
package com.mellarex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminGroupInfo
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminMember
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.AdminUserInfo
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Report
import com.mellarex.app.data.ReportsResp
import com.mellarex.app.data.User
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Avatar
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SecureWhile
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.SwitchRow
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.UserRow
import com.mellarex.app.ui.Verified
import com.mellarex.app.ui.p
import com.mellarex.app.ui.plural
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* ── Admin screen ── */

// Admin screen: shows the open group's detail, else the selected user's detail,
// else the tabbed overview.
@Composable
fun AdminScreen() {
    SecureWhile()
    // The current palette, handed down to the tab body as its palette parameter.
    val me = p
    // Coroutines launched on this scope are cancelled when AdminScreen leaves composition, so
    // pending actions and reloads stop with it.
    val scope = rememberCoroutineScope()
    // Null until loadAdminScreen stores a result, and null again whenever that call fails; the
    // overview shows a spinner or the refusal message meanwhile.
    val stats = remember { mutableStateOf<AdminStats?>(null) }
    val daily = remember { mutableStateOf<AdminDaily?>(null) }
    val reports = remember { mutableStateOf<ReportsResp?>(null) }
    // Written by the accounts search field; it is a key of the people effect below, so every edit
    // restarts the debounced search.
    val userQuery = remember { mutableStateOf("") }
    val people = remember { mutableStateOf<List<User>>(emptyList()) }
    // Holds "overview", "people", "groups" or "reports"; any other value falls into the reports
    // branch of adminScreenList.
    val tab = remember { mutableStateOf("overview") }
    // An account id; while non-null (and no group is open), AdminUserDetail replaces the tabs.
    val selectedUser = remember { mutableStateOf<String?>(null) }
    // A group id; while non-null it wins over everything else and AdminGroupDetail is shown.
    val openGroup = remember { mutableStateOf<String?>(null) }
    val groups = remember { mutableStateOf<List<AdminGroupRow>>(emptyList()) }
    val groupQuery = remember { mutableStateOf("") }
    // The server refuses anyone but an admin (403); its message then stands in for the overview.
    val error = remember { mutableStateOf<String?>(null) }
    // Back closes the open group first, then the selected user.
    BackHandler(enabled = ((selectedUser.value != null) || (openGroup.value != null))) {
        if ((openGroup.value != null)) openGroup.value = null else selectedUser.value = null
    }
    // Keyed on Unit, so it runs once per entry into composition and recompositions don't reload;
    // only this first load stores the returned message in error.
    LaunchedEffect(Unit) {
        error.value = loadAdminScreen(stats, daily, reports)
    }
    // Debounced group search, only while the groups tab is shown without an open group.
    LaunchedEffect(groupQuery.value, tab.value, openGroup.value) {
        // Changing any key cancels the running effect, so the delay acts as a debounce: typing
        // "abc" quickly cancels the waits for "a" and "ab" and only "abc" is sent.
        if (tab.value != "groups") return@LaunchedEffect Unit
        if (openGroup.value != null) return@LaunchedEffect Unit
        delay(250L)
        // A failed search shows an empty list; cancellation is rethrown so a restarted effect
        // doesn't overwrite groups with an empty list on its way out.
        groups.value = runCatching { Api.adminGroups(groupQuery.value) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
    }
    // Debounced user search, only while the people tab is shown; closing an account reruns it too.
    LaunchedEffect(userQuery.value, tab.value, selectedUser.value) {
        if (tab.value != "people") return@LaunchedEffect Unit
        if (selectedUser.value != null) return@LaunchedEffect Unit
        // The query is read after the wait, so the request uses the text current when the 250 ms
        // ran out.
        delay(250L)
        // As with groups, errors give an empty list, while cancellation propagates to keep the
        // pending restart from blanking the list.
        people.value = runCatching { Api.adminUsers(userQuery.value) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
    }
    // Copied into a local val so the null check smart-casts; the selectedUser branch below has no
    // copy and uses !! instead.
    val openGroupId = openGroup.value
    if ((openGroupId != null)) {
        // A member's account opens in place of the group.
        AdminGroupDetail(openGroupId, { openGroup.value = null }, { openGroup.value = null; selectedUser.value = it })
    }
    // An open group takes precedence; closing it returns to the user that was open before.
    else if (selectedUser.value != null) AdminUserDetail(selectedUser.value!!, { selectedUser.value = null }, { openGroup.value = it })
    else
        Screen {
            // Every piece of state is passed as its holder, not its value, so the tab body and its
            // items can write back.
            adminScreenBody(scope, me, tab, reports, stats, daily, people, userQuery, groups, groupQuery, selectedUser, openGroup, error)
        }
}

/**
 * Loads stats, daily figures and the open reports. Each call is caught separately, so one failing
 * leaves only its own state null and the other two still load. Returns the message of a failed
 * stats call (the server's refusal when the account isn't an admin), else null.
 */
internal suspend fun loadAdminScreen(
    stats: MutableState<AdminStats?>,
    daily: MutableState<AdminDaily?>,
    reports: MutableState<ReportsResp?>,
): String? {
    // Kept as a Result so its exception can both clear stats and become the return value.
    val s = runCatching { Api.adminStats() }
    stats.value = s.getOrNull()
    daily.value = runCatching { Api.adminDaily() }.getOrNull()
    // Only "pending" reports are requested, so the reports tab and the chip count cover those
    // alone.
    reports.value = runCatching { Api.adminReports("pending") }.getOrNull()
    // A success gives null; a failure gives its message, or the fixed fallback when the message is
    // null. Callers other than AdminScreen's first load ignore this value, so error keeps whatever
    // that first load set.
    return s.exceptionOrNull()?.let { it.message ?: "Couldn\u2019t load the admin panel." }
}

@Composable
private fun ColumnScope.adminScreenBody(
    scope: CoroutineScope,
    palette: Palette,
    selectedTab: MutableState<String>,
    reports: MutableState<ReportsResp?>,
    stats: MutableState<AdminStats?>,
    daily: MutableState<AdminDaily?>,
    users: MutableState<List<User>>,
    userQuery: MutableState<String>,
    groups: MutableState<List<AdminGroupRow>>,
    groupQuery: MutableState<String>,
    detailId: MutableState<String?>,
    groupDetail: MutableState<String?>,
    actionError: MutableState<String?>,
) {
    // No back action is passed here; leaving this page is up to the caller of AdminScreen.
    TopBar("Admin panel")
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Switching tabs also changes a key of the search effects, so opening People or Groups
        // starts a search with the current query.
        Chip("Overview", selectedTab.value == "overview") { selectedTab.value = "overview" }
        Chip("People", selectedTab.value == "people") { selectedTab.value = "people" }
        Chip("Groups", selectedTab.value == "groups") { selectedTab.value = "groups" }
        // Null reports (not loaded or failed) count as 0. With 3 pending reports the chip reads
        // "Reports · 3"; with 0 the suffix is left off.
        val reportCount: Int = reports.value?.reports?.size ?: 0
        Chip(
            "Reports" + (if (reportCount > 0) " · " + reportCount else ""),
            selectedTab.value == "reports",
        ) { selectedTab.value = "reports" }
    }
    // The bottom padding keeps the last row clear of the screen edge.
    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        adminScreenList(
            selectedTab,
            stats,
            daily,
            users,
            scope,
            reports,
            userQuery,
            groups,
            groupQuery,
            detailId,
            groupDetail,
            actionError,
            palette,
        )
    }
}

/** The rows of the selected tab. */
private fun LazyListScope.adminScreenList(
    selectedTab: MutableState<String>,
    stats: MutableState<AdminStats?>,
    daily: MutableState<AdminDaily?>,
    users: MutableState<List<User>>,
    scope: CoroutineScope,
    reports: MutableState<ReportsResp?>,
    userQuery: MutableState<String>,
    groups: MutableState<List<AdminGroupRow>>,
    groupQuery: MutableState<String>,
    detailId: MutableState<String?>,
    groupDetail: MutableState<String?>,
    actionError: MutableState<String?>,
    palette: Palette,
) {
    // Each branch adds only its own tab's rows; returning early ends the builder with the rows
    // added so far.
    when (selectedTab.value) {
        "overview" -> {
            val st = stats.value
            // Stats are null both while loading and after a failure, so the error holder decides
            // which of the two the overview shows.
            if (st == null) {
                val refused = actionError.value
                if (refused != null) item { Empty(Ic.shield, "Admin panel", refused) }
                else item { Loading(Modifier.padding(40.dp)) }
                return
            }
            // Reached only with non-null stats, so the tiles, settings and reset card always have
            // data.
            overviewStats(st)
            // The charts are skipped, label included, when the daily call failed or hasn't
            // returned.
            daily.value?.let { d ->
                item { SectionLabel("Last 14 days") }
                item { Card { adminScreenCharts(d) } }
            }
            item { SectionLabel("Settings") }
            // Both cards receive the state holders, not the values, so their reloads replace the
            // whole overview.
            item { adminSettingsCard(st, scope, stats, daily, reports) }
            item { adminResetCard(scope, stats, daily, reports) }
        }
        "people" -> {
            item { adminScreenSearchField(userQuery) }
            val list = users.value
            // Rows are keyed by account id so each row keeps its remembered open handler when the
            // list changes order or content.
            items(list.size, key = { adminUserKey(list[it]) }) { UserRowItem(list, scope, users, detailId)(this, it) }
        }
        "groups" -> {
            item { adminScreenGroupSearchField(groupQuery) }
            val rows = groups.value
            // The empty-state row is added alongside zero items, so a blank or unmatched search
            // still shows something.
            if (rows.isEmpty()) item { NoGroups(groupQuery) }
            // The row key is built from groupKey, the group id, over the same rows list that is
            // indexed here.
            items(rows.size, key = AdminGroupItemKey(::groupKey, rows), contentType = AdminGroupContentType(AdminGroupNoContentType, rows)) {
                GroupRowListItem(rows, groupDetail)(this, it)
            }
        }
        else -> {
            // Reports stay on the spinner until that call has returned a value.
            val r = reports.value ?: run { item { Spinner() }; return }
            // An empty but loaded list shows the calm message; a null list never reaches here
            // because of the spinner above.
            if (r.reports.isEmpty()) item { Empty(Ic.flag, "No open reports", "Everything is calm.") }
            // Each report row is keyed by report id and receives the overview holders, so it can
            // reload them.
            items(r.reports.size, key = { reportKey(r.reports[it]) }) { ReportRowItem(r.reports, r, palette, scope, stats, daily, reports)(this, it) }
        }
    }
}

/**
 * One lazy item holds both rows of tiles; weight(1f) splits each row evenly between its two tiles.
 */
private fun LazyListScope.overviewStats(st: AdminStats) {
    item {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Stat("Accounts", st.stats.users, Modifier.weight(1f))
            // Online has a different numeric type from the other figures and is widened because
            // Stat takes a Long.
            Stat("Online", st.online.toLong(), Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Stat("Messages", st.stats.messages, Modifier.weight(1f))
            Stat("Groups", st.stats.groups, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ColumnScope.adminScreenCharts(daily: AdminDaily) {
    // Bars reads the list oldest to newest, so the days are passed in the order the server
    // returned them.
    val days = daily.days
    Bars("Sign-ups", days.map { it.users })
    Bars("Messages", days.map { it.messages })
}

// ── sign-up settings ──
@Composable
private fun LazyItemScope.adminSettingsCard(
    stats: AdminStats,
    scope: CoroutineScope,
    statsState: MutableState<AdminStats?>,
    dailyState: MutableState<AdminDaily?>,
    reportsState: MutableState<ReportsResp?>,
) {
    // Both switches read their checked state from the stats snapshot passed in, so they move only
    // when a reload assigns new stats.
    Card {
        // The reload after the update replaces the stats, so the switch shows the stored value.
        SwitchRow(Ic.shield, "Verify new accounts automatically", "New accounts get the badge", stats.settings.autoVerify, { enabled ->
            scope.launch { AutoVerifyUpdate(enabled, statsState, dailyState, reportsState)() }
        })
        SwitchRow(Ic.ban, "Pause new sign-ups", "Nobody new can create an account", stats.settings.signupsOff, { paused ->
            scope.launch { SignupsToggleAction(paused, statsState, dailyState, reportsState)() }
        })
    }
}

/**
 * Suspend action for the pause-sign-ups switch, written as a class implementing a suspend function
 * type; launched from adminSettingsCard.
 */
private class SignupsToggleAction(
    private val on: Boolean,
    private val stats: MutableState<AdminStats?>,
    private val daily: MutableState<AdminDaily?>,
    private val reports: MutableState<ReportsResp?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A failed update shows no message; the result is dropped and execution moves on to the
        // reload.
        runCatching { Api.adminSettings("signupsOff" to on) }
        // Always runs, so after success or failure the switch shows the value the server reports.
        loadAdminScreen(stats, daily, reports)
    }
}

// ── danger zone ──
@Composable
private fun LazyItemScope.adminResetCard(
    scope: CoroutineScope,
    stats: MutableState<AdminStats?>,
    daily: MutableState<AdminDaily?>,
    reports: MutableState<ReportsResp?>,
) {
    // The section label sits inside this item's Column, so label and card scroll as one lazy item.
    Column {
        SectionLabel("Danger zone")
        Card {
            // Remembered inside this lazy item; it is cleared after every attempt, success or
            // failure.
            val rpw = remember { mutableStateOf("") }
            Field(rpw.value, { rpw.value = it }, "Confirm with account password", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), secure = true)
            // The button is enabled only while the password field holds text, per the enabled
            // argument below.
            Btn("Reset instance (wipe all data)", {
                scope.launch {
                    // The typed password goes to the server with the request; the outcome is kept
                    // as a Result for the toast.
                    val res = runCatching { Api.systemReset(rpw.value) }
                    // Success toasts "Instance wiped"; failure toasts "Failed: " followed by the
                    // exception's message.
                    Repo.toast(res.fold({ "Instance wiped" }, { "Failed: ${it.message}" }))
                    // The field is emptied first, which disables the button again, then the
                    // overview reloads either way.
                    rpw.value = ""; loadAdminScreen(stats, daily, reports)
                }
            }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), enabled = rpw.value.isNotEmpty(), danger = true)
            Text("Removes all groups, assets, reports and media. Accounts remain.", Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), color = p.muted, style = T.small)
        }
    }
}

@Composable
private fun LazyItemScope.adminScreenSearchField(query: MutableState<String>) {
    // Edits only store the text; the people effect keyed on userQuery does the debounced search.
    Field(
        value = query.value,
        onValueChange = { onAdminSearchChange(query, it) },
        label = "Search accounts",
        leadingIcon = Ic.search,
        modifier = Modifier.fillMaxWidth().padding(14.dp),
    )
}

@Composable
private fun LazyItemScope.adminScreenGroupSearchField(query: MutableState<String>) {
    Field(
        value = query.value,
        onValueChange = { onAdminFilterChange(query, it) },
        label = "Search groups",
        leadingIcon = Ic.search,
        modifier = Modifier.fillMaxWidth().padding(14.dp),
    )
}

/**
 * Plain setter used by the accounts search field.
 */
private fun onAdminSearchChange(searchState: MutableState<String>, it: String) {
    searchState.value = it
}

// stable list key for a user row
private fun adminUserKey(it: User): Any = it.id

/**
 * Plain setter used by the groups search field; it matches onAdminSearchChange.
 */
private fun onAdminFilterChange(filterState: MutableState<String>, it: String) {
    filterState.value = it
}

// Empty state for the groups list; the wording depends on whether a search is active.
@Composable
private fun NoGroups(query: MutableState<String>) {
    // A blank query, spaces only included, counts as no search. A query of "ab" reads “Nothing
    // matches “ab”.”
    Empty(
        Ic.group, "No groups",
        if (query.value.isBlank()) "Groups people make show up here."
        else "Nothing matches \u201c" + query.value + "\u201d."
    )
}

/**
 * Group id as the lazy key; Compose requires keys to be unique within one list.
 */
private fun groupKey(group: AdminGroupRow): Any = group.id

/**
 * Report id as the lazy key, under the same uniqueness rule.
 */
private fun reportKey(report: Report): Any = report.id

// Lazy-list item for one user row in the admin user list.
private class UserRowItem(
    private val users: List<User>, private val coroutineScope: CoroutineScope,
    private val people: MutableState<List<User>>, private val openUser: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from items(list.size), so it always falls inside users.
        val u = users[i]
        // The subtitle adds " · suspended" for banned users. Only the open handler is remembered;
        // the actions are built again on every recomposition.
        UserRow(u,
            "@${u.username}${if (u.banned) " · suspended" else ""}",
            { PersonActions(u, coroutineScope, people)() },
            remember(u) { { openUser.value = u.id } })
    }
}

/**
 * The Verify and Suspend chips for one row of the people list. Each launches an update and, on
 * success, patches only the matching entry in people, without a reload.
 */
private class PersonActions(
    private val user: User,
    private val scope: CoroutineScope,
    private val people: MutableState<List<User>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = run {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Chip(
                if (user.verified) "Verified" else "Verify",
                user.verified,
                onClick = {
                    scope.launch {
                        // The request asks for the opposite of the row's current flag; the stored
                        // value then comes from the server's reply, not from the local guess.
                        runCatching { Api.adminUpdateUser(user.id, "verified" to !user.verified) }
                            .onSuccess { u ->
                                people.value = people.value.map { x ->
                                    if (x.id == user.id) x.copy(verified = u.verified) else x
                                }
                            }
                    }
                },
            )
            Chip(
                if (user.banned) "Restore" else "Suspend",
                user.banned,
                onClick = {
                    scope.launch {
                        // On failure the list stays as it was and no message is shown.
                        runCatching { setUserBanned(user, !user.banned) }
                            .onSuccess {
                                // On success the row takes the negation of the value captured when
                                // the chip was built.
                                people.value = people.value.map { x ->
                                    if (x.id == user.id) x.copy(banned = !user.banned) else x
                                }
                            }
                    }
                },
            )
        }
    }
}

// Lazy-list item for one admin group row.
private class GroupRowListItem(
    private val items: List<AdminGroupRow>, private val openGroup: MutableState<String?>,
) {
    /**
     * The open handler is remembered per row item, so it is rebuilt only when items[i] changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) =
        GroupRowItem(items[i], remember(items[i]) { OpenGroupAction(items[i], openGroup) })
}

/**
 * Click handler that sets openGroup to this row's id, which makes AdminScreen switch to
 * AdminGroupDetail.
 */
private class OpenGroupAction(
    private val row: AdminGroupRow,
    private val openGroup: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() { openGroup.value = row.id }
}

// One row of the admin groups list: avatar, name, a lock glyph when private, and a
// "members · owner ..." subline. Tapping calls onClick.
@Composable
internal fun GroupRowItem(row: AdminGroupRow, onClick: () -> Unit) {
    // The palette is read once into a local for the rest of the row.
    val p = p
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(row.name, row.hue, row.avatar, 48.dp)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and ellipsize to leave room for
                // the lock, without stretching a short one.
                Text(
                    row.name, color = p.text, style = T.bodyB, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (row.isPrivate) {
                    Icon(
                        Ic.lock, "Private", tint = p.muted,
                        modifier = Modifier.padding(start = 6.dp).size(14.dp),
                    )
                }
            }
            // No owner adds nothing. With 3 members, owner username "x" and role "admin", the line
            // reads plural(3, "member") + " · owner @x" + " · admin".
            val owner = row.owner?.let { " · owner @${it.username}" } ?: ""
            // a role other than plain "member" is appended to the subline
            val remote = if (row.role.isNotEmpty() && row.role != "member") " · ${row.role}" else ""
            Text(
                plural(row.members, "member") + owner + remote,
                color = p.muted, style = T.small, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null description marks the chevron as decorative.
        Icon(Ic.chevron, null, tint = p.faint, modifier = Modifier.size(18.dp))
    }
}

/* ── User detail ── */

@Composable
fun AdminUserDetail(id: String, onClose: () -> Unit, onGroup: (String) -> Unit) {
    // Read once and passed down as the palette parameter.
    val palette = p
    val scope = rememberCoroutineScope()
    // Null until adminUserLoad stores a result; it also goes back to null when a load fails.
    val info = remember { mutableStateOf<AdminUserInfo?>(null) }
    // Passed on as editingState: while true the edit sheet is shown.
    val busy = remember { mutableStateOf(false) }
    // Names the open confirm: "signout" or "delete"; null shows none.
    val pending = remember { mutableStateOf<String?>(null) }
    // Keyed on id, so opening another account cancels the old load and starts a new one.
    LaunchedEffect(id) {
        adminUserLoad(id, info)
    }
    Screen {
        adminUserDetailContent(onClose, palette, scope, id, onGroup, info, busy, pending)
    }
}

/**
 * Loads one account into info. On failure it toasts and stores null, so the page falls back to its
 * spinner.
 */
private suspend fun adminUserLoad(id: String, info: MutableState<AdminUserInfo?>) {
    val result = runCatching { Api.adminUser(id) }
    result.exceptionOrNull()?.let { t ->
        if (t is CancellationException) throw t
        Repo.toast(t.message ?: "Couldn\u2019t load the account.")
    }
    // Null on failure, which keeps the Loading branch of adminUserDetailContent showing.
    info.value = result.getOrNull()
}

// Run an action, toast its error if it fails, then re-pull detail so
// the rows below stay in step.
private fun adminUserDetailAct(scope: CoroutineScope, id: String, info: MutableState<AdminUserInfo?>, block: suspend () -> Unit) {
    scope.launch {
        // Cancellation escapes without a toast, and the reload below is skipped with it.
        runCatching { block() }.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            Repo.toast(e.message ?: "Something went wrong.")
        }
        // Runs after failures too, so switches and rows reflect the server's state, not the
        // requested one.
        adminUserLoad(id, info)
    }
}

@Composable
private fun ColumnScope.adminUserDetailContent(
    onBack: () -> Unit,
    palette: Palette,
    scope: CoroutineScope,
    userId: String,
    onOpenUser: (String) -> Unit,
    infoState: MutableState<AdminUserInfo?>,
    editingState: MutableState<Boolean>,
    actionState: MutableState<String?>,
) {
    // The back arrow calls onBack, the same close handler the system back button reaches through
    // AdminScreen.
    TopBar("Account", onBack)
    // While loading, only the top bar and spinner show; the edit sheet and confirms aren't
    // composed either.
    val info = infoState.value ?: run {
        Loading(Modifier.padding(40.dp))
        return
    }
    val user = info.user
    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        userDetailItems(info, user, palette, scope, userId, infoState, editingState, actionState, onOpenUser)
    }
    // ── edit sheet ──
    if (editingState.value) {
        // These holders live only while the sheet is composed, so each opening starts again from
        // the account's current values.
        val name = remember { mutableStateOf(user.name) }
        val username = remember { mutableStateOf(user.username) }
        val bio = remember { mutableStateOf(user.bio) }
        Sheet({ editingState.value = false }, "Edit ${user.name}") {
            Field(name.value, { name.value = it }, "Name", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            // Typed text is stripped to letters, digits and underscores and then cut to 24
            // characters: "Ab c-d!" becomes "Abcd".
            Field(username.value, { username.value = it.sanitizeUsername().takeName() }, "Username", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Field(bio.value, { bio.value = it }, "Bio", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Btn("Save", {
                // The sheet closes before the request starts; a failure shows as a toast from
                // adminUserDetailAct.
                editingState.value = false
                // The save is followed by a reload, which refreshes the header and rows.
                adminUserDetailAct(scope, userId, infoState) { saveAdminUser(user, name, username, bio) }
            }, Modifier.fillMaxWidth().padding(16.dp))
        }
    }
    // ── confirms ──
    when (actionState.value) {
        "signout" -> Confirm("Sign ${user.name} out everywhere?", "Signs out every device.", "Sign out", onDismiss = { actionState.value = null }, onConfirm = {
            actionState.value = null
            adminUserDetailAct(scope, userId, infoState) { signOutEverywhere(user) }
        })
        "delete" -> Confirm("Delete ${user.name}’s account?", "Account, messages and stories, for good.", "Delete", onDismiss = { actionState.value = null }, onConfirm = {
            // Delete skips the reload, because a deleted account can't be loaded again.
            actionState.value = null
            scope.launch { deleteAdminUser(user, onBack) }
        })
    }
}

/**
 * Builds the account page rows: header, profile facts, the manage card, the account's groups when
 * there are any, and the privacy note last.
 */
private fun LazyListScope.userDetailItems(
    info: AdminUserInfo,
    user: User,
    palette: Palette,
    scope: CoroutineScope,
    id: String,
    infoState: MutableState<AdminUserInfo?>,
    busy: MutableState<Boolean>,
    pending: MutableState<String?>,
    onGroup: (String) -> Unit
) {
    item { adminUserDetailItem(user, info, palette) }
    item { adminUserDetailInfoCard(info) }
    item { SectionLabel("Manage") }
    item { adminUserDetailActions(user, scope, id, infoState, busy, pending) }
    if (info.groups.isNotEmpty()) {
        item { SectionLabel("Groups") }
        // Group rows are keyed by group id; onGroup ends up setting openGroup in AdminScreen,
        // which shows that group over this page.
        items(info.groups.size, key = AdminGroupItemKey(::groupKey, info.groups)) { AdminGroupItem(it, info.groups, onGroup) }
    }
    item { adminUserDetailMuted(palette) }
}

@Composable
private fun LazyItemScope.adminUserDetailItem(u: User, info: AdminUserInfo, p: Palette) {
    // Centered header with avatar, name, handle line and bio.
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UserAvatar(u, 88.dp, online = info.online)
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(u.name, style = T.title.copy(fontSize = 22.sp), color = p.text)
            if (u.verified) {
                Spacer(Modifier.width(6.dp)); Verified(18.dp)
            }
        }
        // A suspended admin "sam" reads "@sam · suspended · admin", drawn in the danger color
        // because of the suspension.
        Text(
            "@${u.username}${if (u.banned) " · suspended" else ""}${if (u.admin) " · admin" else ""}",
            style = T.small,
            color = if (u.banned) p.danger else p.muted
        )
        // A blank bio adds no line at all.
        if (u.bio.isNotBlank()) Text(
            u.bio,
            style = T.body,
            color = p.text,
            modifier = Modifier.padding(top = 6.dp)
        )

    }
}

// ── profile ──
@Composable
private fun LazyItemScope.adminUserDetailInfoCard(info: AdminUserInfo) {
    // Horizontal padding matches the manage card below.
    Card(Modifier.padding(horizontal = 14.dp)) { adminUserDetailCardContent(info) }
}

@Composable
private fun ColumnScope.adminUserDetailCardContent(detail: AdminUserInfo) {
    // ago turns blank or zero timestamps into a dash.
    InfoLine("Joined", ago(detail.joined))
    // "online now" takes the place of the last-seen time while the account is online.
    InfoLine("Last seen", if (detail.online) "online now" else ago(detail.lastSeen))
    InfoLine("Messages sent", detail.messages.toString())
    InfoLine("Groups", detail.groups.size.toString())
    InfoLine("Reports against", detail.reports.toString())
    // An empty value reads "No", "ads" and "play" get their own wording, and any other value reads
    // "Yes".
    InfoLine(
        "Premium",
        when (detail.premium) {
            "" -> "No"
            "ads" -> "Yes, from ads"
            "play" -> "Yes, subscription"
            else -> "Yes"
        },
    )
}

// ── actions ──
@Composable
private fun LazyItemScope.adminUserDetailActions(
    user: User,
    scope: CoroutineScope,
    userId: String,
    infoState: MutableState<AdminUserInfo?>,
    editingState: MutableState<Boolean>,
    actionState: MutableState<String?>,
) {
    // Card that holds the account's manage rows.
    Card(Modifier.padding(horizontal = 14.dp)) {
        adminUserDetailSettings(user, scope, userId, infoState, editingState, actionState)
    }
}

@Composable
private fun ColumnScope.adminUserDetailSettings(
    user: User,
    scope: CoroutineScope,
    userId: String,
    infoState: MutableState<AdminUserInfo?>,
    editingState: MutableState<Boolean>,
    actionState: MutableState<String?>,
) {
    // The switch shows the loaded flag until the reload after the update replaces info.
    SwitchRow(Ic.verified, "Verified badge", null, user.verified) { on ->
        adminUserDetailAct(scope, userId, infoState) { setUserVerified(user, on) }
    }
    // Admin accounts get no suspend switch; the delete row below has the same guard.
    if (!user.admin) {
        SwitchRow(Ic.ban, "Suspended", "Can\u2019t sign in or use Veep", user.banned) { on ->
            adminUserDetailAct(scope, userId, infoState) { setUserBanned(user, on) }
        }
    }
    // Opens the edit sheet that adminUserDetailContent draws while editingState is true.
    SetRow(Ic.pencil, "Edit name, username or bio", onClick = { editingState.value = true })
    // Shown only when the account has a non-empty photo value.
    if (!user.avatar.isNullOrEmpty()) {
        SetRow(Ic.image, "Remove profile photo", chevron = false, onClick = {
            adminUserDetailAct(scope, userId, infoState) { removePhoto(user) }
        })
    }
    // Only records the pending confirm; the sign-out itself runs from the dialog's confirm.
    SetRow(Ic.logout, "Sign out on every device", chevron = false, onClick = { actionState.value = "signout" })
    if (!user.admin) {
        // Opens the delete confirm, whose action skips the reload and leaves through onBack.
        SetRow(Ic.trash, "Delete account", danger = true, chevron = false, onClick = { actionState.value = "delete" })
    }
}

// ── private chats are never listed ──
@Composable
private fun LazyItemScope.adminUserDetailMuted(palette: Palette) {
    // Fixed note shown as the last row of the account page.
    Text("One-to-one chats and secret chats are private and never shown here.", Modifier.padding(20.dp), color = palette.muted, style = T.small)
}

/* ── Group detail ── */

@Composable
fun AdminGroupDetail(
    id: String,
    onClose: () -> Unit,
    onUser: (String) -> Unit,
) {
    // Read once and passed down as the palette parameter.
    val p = p
    val scope = rememberCoroutineScope()
    // Null while loading and after a failed load; both show the spinner.
    val info = remember { mutableStateOf<AdminGroupInfo?>(null) }
    // True while the edit sheet for name and description is shown.
    val editing = remember { mutableStateOf(false) }
    // True while the delete confirm is shown.
    val deleting = remember { mutableStateOf(false) }
    // The member whose action sheet is open; null shows no sheet.
    val inspect = remember { mutableStateOf<AdminMember?>(null) }

    // Keyed on id, so opening another group cancels the old load and starts a new one.
    LaunchedEffect(id) { loadGroup(id) { info.value = it } }

    Screen {
        // The holders are passed down so actions can reload into info and open or close the
        // sheets.
        adminGroupDetailScreen(onClose, p, scope, id, info, editing, deleting, inspect, onUser)
    }
}

@Composable
private fun ColumnScope.adminGroupDetailScreen(
    onBack: () -> Unit,
    palette: Palette,
    scope: CoroutineScope,
    s: String,
    info: MutableState<AdminGroupInfo?>,
    editing: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    inspect: MutableState<AdminMember?>,
    onUser: (String) -> Unit,
) {
    TopBar(title = "Group", onBack = onBack)
    // A null value returns right after the spinner, so no sheet or confirm can show while loading.
    val i = info.value
    val group: AdminGroupRow
    val members: List<AdminMember>
    if (i == null) {
        Loading(modifier = Modifier.padding(40.dp))
        return
    } else {
        group = i.group
        members = i.members
    }
    // Indexes members by id; it is turned into id-to-name pairs for labelling message senders.
    val byId = members.associateBy { it.id }

    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        // Senders who aren't current members have no entry, and their rows fall back to the raw
        // sender id.
        groupDetailItems(i, group, palette, scope, s, info, editing, deleting, inspect, byId.mapValues { it.value.name })
    }
    if (editing.value) {
        // Remembered only while the sheet is composed, so each opening starts from the group's
        // current name and description.
        val name = remember { mutableStateOf(group.name) }
        val about = remember { mutableStateOf(group.about) }
        Sheet(onDismiss = { editing.value = false }, title = "Edit group") {
            adminGroupDetailSheet(scope, s, group, name, about, editing, info)
        }
    }
    // A non-null member opens that member's action sheet; every action closes it again through the
    // setter.
    val member = inspect.value
    if (member != null) {
        Sheet(onDismiss = { inspect.value = null }, title = member.name) {
            memberSheetActions(member, group, onUser, { inspect.value = it }, scope, s) { info.value = it }
        }
    }
    // Confirming closes the dialog and launches the delete; see deleteGroupConfirm.
    if (deleting.value) {
        Confirm(
            title = "Delete “${group.name}”?",
            body = "Gone for all ${group.members} members.",
            action = "Delete",
            onDismiss = { deleting.value = false },
            onConfirm = { deleteGroupConfirm(scope, { deleting.value = it }, group, onBack) },
        )
    }
}

/**
 * Builds the group page: header, action card, stats card, members label and rows, then the
 * messages section.
 */
private fun LazyListScope.groupDetailItems(
    info: AdminGroupInfo,
    row: AdminGroupRow,
    palette: Palette,
    scope: CoroutineScope,
    id: String,
    infoState: MutableState<AdminGroupInfo?>,
    editing: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    selectedMember: MutableState<AdminMember?>,
    names: Map<String, String>
) {
    // The header adds its own lazy item rather than being wrapped here.
    groupDetailItem(row, palette)
    item { adminGroupDetailCard(row, scope, id, editing, infoState, deleting) }
    item { adminGroupStats(info) }
    item { groupMembersLabel(info) }
    // Member rows are keyed by member id and look members up by index.
    items(info.members.size, key = { memberKey(info.members[it]) }) { AdminGroupMemberItem(info.members, selectedMember, palette)(this, it) }
    item { SectionLabel("Recent messages") }
    val messages = info.messages
    // Null messages show the private-group note; an empty list shows "No messages yet."; otherwise
    // each message gets a row.
    if (messages == null) {
        item { adminGroupDetailPrivateNote(palette) }
    } else if (messages.isEmpty()) {
        item { adminGroupDetailNoMessages(palette) }
    } else {
        // Newest messages first.
        items(messages.reversed(), key = ::msgKey) { message ->
            adminGroupMessageRow(message, palette, scope, id, names, infoState)
        }
    }
}

/**
 * Adds the centered header: avatar, name, size, age and privacy, plus the description when it
 * isn't blank.
 */
private fun LazyListScope.groupDetailItem(gd: AdminGroupRow, palette: Palette) {
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(gd.name, gd.hue, gd.avatar, 88.dp)
            Text(
                gd.name,
                modifier = Modifier.padding(top = 10.dp),
                color = palette.text,
                style = T.title.copy(fontSize = 22.sp),
            )
            // A private group with 5 members reads like "5 members · created 2h · private", with
            // the age taken from ago.
            Text(
                "${gd.members} members · created ${ago(gd.createdAt)}" + if (gd.isPrivate) " · private" else "",
                color = palette.muted,
                style = T.small,
            )
            if (gd.about.isNotBlank()) {
                Text(
                    gd.about,
                    modifier = Modifier.padding(top = 6.dp),
                    color = palette.text,
                    style = T.body,
                )
            }
        }
    }
}

@Composable
private fun LazyItemScope.adminGroupDetailCard(
    row: AdminGroupRow,
    scope: CoroutineScope,
    s: String,
    editing: MutableState<Boolean>,
    info: MutableState<AdminGroupInfo?>,
    deleting: MutableState<Boolean>,
) {
    // Card that holds the group's action rows.
    Card(modifier = Modifier.padding(horizontal = 14.dp)) {
        groupCardActions(row, scope, s, { editing.value = it }, { info.value = it }, { deleting.value = it })
    }
}

@Composable
private fun groupCardActions(
    row: AdminGroupRow,
    scope: kotlinx.coroutines.CoroutineScope,
    id: String,
    setEditing: (Boolean) -> Unit,
    setGroupInfo: (AdminGroupInfo?) -> Unit,
    setConfirmDelete: (Boolean) -> Unit,
) {
    // Only opens the edit sheet; saving happens in adminGroupDetailSheet.
    SetRow(Ic.pencil, "Edit name or description", onClick = { setEditing(true) })
    // Shown only when the group has a non-empty photo value.
    if (!row.avatar.isNullOrEmpty()) {
        SetRow(Ic.image, "Remove group photo", chevron = false, onClick = {
            runGroupAction(scope, id, setGroupInfo, AdminGroupRemovePhotoAction(row))
        })
    }
    // Only opens the confirm; the delete runs from deleteGroupConfirm.
    SetRow(Ic.trash, "Delete group", danger = true, chevron = false, onClick = { setConfirmDelete(true) })
}

// The group's owner, size, messages and age; the join line appears only for private groups.
@Composable
private fun LazyItemScope.adminGroupStats(info: AdminGroupInfo) {
    val g = info.group
    Card(Modifier.padding(horizontal = 14.dp)) {
        // A group without an owner shows an em dash.
        InfoLine("Owner", g.owner?.name ?: "\u2014")
        InfoLine("Members", g.members.toString())
        // Messages of a private group are hidden, so their count reads as a dash.
        InfoLine("Messages", info.messages?.size?.toString() ?: "\u2014")
        InfoLine("Created", ago(g.createdAt))
        if (g.isPrivate) InfoLine("Join", "by request")
    }
}

@Composable
private fun groupMembersLabel(group: AdminGroupInfo) {
    // Counts the loaded member list, while the header and Members line use the group's members
    // figure.
    SectionLabel("Members \u00b7 ${group.members.size}")
}

/**
 * Member id as lazy key.
 */
private fun memberKey(m: AdminMember) = m.id
/**
 * Message id as lazy key.
 */
private fun msgKey(m: Message) = m.id

/**
 * Row content for one member, looked up by index, so index must be within members. Tapping the row
 * hands the member to memberState through AdminGroupSelectMemberAction.
 */
private class AdminGroupMemberItem(
    private val members: List<AdminMember>,
    private val memberState: MutableState<AdminMember?>,
    private val palette: Palette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = members[index]
        // Remembered per member, so the handler is rebuilt only when that member's data changes.
        val onTap = remember(m) { AdminGroupSelectMemberAction(m, memberState) }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onTap)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(m.name, m.hue, m.avatar, 42.dp)
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                // No ellipsis is set, but maxLines = 1 keeps a long name to a single line.
                Text(m.name, color = palette.text, maxLines = 1, style = T.bodyB)
                Text(
                    "@" + m.username + if (m.banned) " · suspended" else "",
                    color = if (m.banned) palette.danger else palette.muted,
                    style = T.small,
                )
            }
            // Role badge for everyone above a plain member.
            if (m.role != "member") {
                // "owner" reads "Owner"; any other role that isn't "member" reads "Admin".
                Text(
                    if (m.role == "owner") "Owner" else "Admin",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(palette.accent.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = palette.accent, style = T.tiny,
                )
            }
        }
    }
}

// One message of the group: sender and time over its text, with a delete button.
@Composable
private fun LazyItemScope.adminGroupMessageRow(
    m: Message,
    palette: Palette,
    scope: CoroutineScope,
    id: String,
    names: Map<String, String>,
    infoState: MutableState<AdminGroupInfo?>,
) {
    // One row per message: sender and age on top, the text below, and a delete button on the
    // right.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Falls back to the raw sender id when the sender isn't a current member.
            Text((names[m.from] ?: m.from) + " \u00b7 " + ago(m.createdAt), color = palette.muted, style = T.small)
            // Deleted messages show a faint placeholder; an empty text shows the message kind
            // instead.
            Text(if (m.deleted) "Message deleted" else m.text.ifEmpty { m.kind }, color = if (m.deleted) palette.faint else palette.text, style = T.body)
        }
        // Deleted messages get no button; the handler is remembered per message.
        if (!m.deleted) IconBtn(Ic.trash, remember(m) { AdminGroupDeleteMessageConfirm(m, scope, id, infoState) }, size = 36.dp, tint = palette.danger, contentDescription = "Delete message")
    }
}

/**
 * Click handler for a message's delete button; it runs the delete at once, and no dialog is shown
 * first.
 */
private class AdminGroupDeleteMessageConfirm(
    private val m: Message,
    private val scope: CoroutineScope,
    private val id: String,
    private val infoState: MutableState<AdminGroupInfo?>,
) : () -> Unit {
    override fun invoke() {
        // The delete runs as a group action, which reloads the group afterwards.
        runGroupAction(scope, id, { infoState.value = it }, AdminGroupDeleteMessageAction(m))
    }
}

@Composable
private fun LazyItemScope.adminGroupDetailPrivateNote(palette: Palette) {
    // Shown in place of messages when the group's message list is null.
    Text(
        "This is a private group. Its messages are hidden from admins; you can still manage its members.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        style = T.small,
        color = palette.muted,
    )
}

@Composable
private fun LazyItemScope.adminGroupDetailNoMessages(palette: Palette) {
    // Shown when the group's message list is present but empty.
    Text(
        "No messages yet.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        style = T.small,
        color = palette.muted,
    )
}

@Composable
private fun ColumnScope.adminGroupDetailSheet(
    scope: CoroutineScope,
    s: String,
    row: AdminGroupRow,
    name: MutableState<String>,
    about: MutableState<String>,
    editing: MutableState<Boolean>,
    info: MutableState<AdminGroupInfo?>,
) {
    // Edits stay local to the sheet's holders until Save.
    Field(
        value = name.value,
        onValueChange = { name.value = it },
        label = "Name",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
    Field(
        value = about.value,
        onValueChange = { about.value = it },
        label = "Description",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
    // The sheet closes first, and the save then runs as a group action, which reloads afterwards.
    Btn(
        label = "Save",
        onClick = {
            editing.value = false
            runGroupAction(scope, s, { info.value = it }, AdminGroupSaveAction(row, name, about))
        },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}

@Composable
private fun memberSheetActions(
    member: AdminMember,
    row: AdminGroupRow,
    openDm: (String) -> Unit,
    setSelectedMember: (AdminMember?) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    id: String,
    setGroupInfo: (AdminGroupInfo?) -> Unit,
) {
    // Closes the sheet and passes the member id to openDm, which AdminScreen wires to clear the
    // group and open that account.
    SetRow(Ic.user, "View account", onClick = {
        setSelectedMember(null); openDm(member.id)
    })
    // The owner gets no "Make owner" row.
    if (member.role != "owner") {
        SetRow(Ic.crown, "Make owner", chevron = false, onClick = {
            setSelectedMember(null)
            runGroupAction(scope, id, setGroupInfo, AdminGroupSetOwnerAction(row, member))
        })
    }
    // Offered for every role, the owner included.
    SetRow(Ic.exit, "Remove", danger = true, chevron = false, onClick = {
        setSelectedMember(null)
        runGroupAction(scope, id, setGroupInfo, AdminGroupRemoveMemberAction(row, member))
    })
}

/**
 * Fetches one group and hands it to setGroupInfo, or null after a toast on failure.
 */
private suspend fun loadGroup(id: String, setGroupInfo: (AdminGroupInfo?) -> Unit) {
    runCatching { Api.adminGroup(id) }
        .onSuccess { setGroupInfo(it) }
        .onFailure { e ->
            if (e is CancellationException) throw e
            Repo.toast(e.message ?: "Couldn\u2019t load the group.")
            // Null sends the page back to its spinner.
            setGroupInfo(null)
        }
}

/**
 * Runs one group action on scope, toasts a failure, and then reloads the group into setGroupInfo.
 */
private fun runGroupAction(
    scope: kotlinx.coroutines.CoroutineScope,
    id: String,
    setGroupInfo: (AdminGroupInfo?) -> Unit,
    action: suspend () -> Unit,
) {
    scope.launch {
        // Only a non-cancellation failure toasts; cancellation ends the coroutine before the
        // reload.
        runCatching { action() }
            .onFailure { if (it is CancellationException) throw it; Repo.toast(it.message ?: "Something went wrong.") }
        // Reload so the page reflects the change.
        loadGroup(id, setGroupInfo)
    }
}

/**
 * Confirm handler for deleting a group: it hides the dialog and then launches the delete.
 */
private fun deleteGroupConfirm(
    scope: kotlinx.coroutines.CoroutineScope,
    setConfirmDelete: (Boolean) -> Unit,
    group: AdminGroupRow,
    onClose: () -> Unit,
) {
    // The dialog is hidden before the request starts.
    setConfirmDelete(false)
    // No reload follows here; onClose is handed to the delete action, which receives this
    // coroutine's scope.
    scope.launch { AdminGroupDeleteGroupAction(group, onClose)(this) }
}

/* ── Shared pieces ── */

// Blank or zero ("0001-…") timestamps are shown as a dash.
private fun ago(time: String): String {
    // Any other text is parsed by ts and formatted by shortTime.
    if (time.isNotBlank() && !time.startsWith("0001")) {
        return shortTime(ts(time))
    }
    return "\u2014"
}

/** First 24 characters of a username as-is (case-sensitive). */
private fun String.takeName(): String = take(24)

/** Strips everything but [A-Za-z0-9_]. */
private fun String.sanitizeUsername(): String = replace(Regex("[^A-Za-z0-9_]"), "")

/**
 * Integer division truncates, and future times give a negative difference that reads "now". For
 * example, 90 minutes gives h = 1 and "1h", and 3000 minutes gives h = 50 and "2d".
 */
private fun timeAgo(ms: Long, now: Long): String {
    val d = now - ms
    val m = (d / 60000).toInt()
    if (m < 1) return "now"
    if (m < 60) return "${m}m"
    val h = m / 60
    if (h < 24) return "${h}h"
    return "${h / 24}d"
}

/**
 * Uses the default time zone of Calendar.getInstance. MONTH is zero-based, hence the + 1; the
 * result is padded as year-month-day.
 */
private fun dayKey(ms: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    return "%04d-%02d-%02d".format(
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
    )
}

/** Last [days] day keys, oldest → newest. */
private fun lastNDays(days: Int): List<String> {
    // Zero or negative days give an empty list.
    val out = mutableListOf<String>()
    val cal = Calendar.getInstance()
    for (i in days - 1 downTo 0) {
        // Each step clones the same "now", so the offsets don't add up. For days = 3 the offsets
        // are -2, -1 and 0, oldest first.
        val c = cal.clone() as Calendar
        c.add(Calendar.DAY_OF_MONTH, -i)
        out.add(dayKey(c.timeInMillis))
    }
    return out
}

/** Tiny bar chart of [counts] (oldest → newest). */
@Composable
private fun Bars(title: String, counts: List<Long>) {
    val p = p
    // Remembered at 0 and grown to 1 on first show. Later changes to counts animate toward 1
    // again, which is already reached, so the bars don't regrow.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(counts) { anim.animateTo(1f, Motion.soft()) }
    Column(Modifier.padding(16.dp)) {
        Row {
            Text(title, style = T.bodyB, color = p.text, modifier = Modifier.weight(1f))
            // The total is the plain sum of all values in the window.
            Text("${counts.sum()} total", style = T.small, color = p.muted)
        }
        Spacer(Modifier.height(10.dp))
        // An empty list or all zeros gives max = 1, which avoids dividing by zero; with [0, 0]
        // every bar draws at its 2 px minimum.
        val max = (counts.maxOrNull() ?: 1L).coerceAtLeast(1L).toFloat()
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(90.dp)
        ) {
            // The animation value is read inside the draw block, so each frame redraws as it
            // changes.
            drawBars(counts, max, anim, p)
        }
    }
}

// Draws one rounded bar per value, scaled against max and grown by the animation;
// the last bar uses the full accent color, the others a faded one.
private fun DrawScope.drawBars(
    values: List<Long>,
    max: Float,
    grow: Animatable<Float, *>,
    palette: Palette,
) {
    // Each value gets an equal slot of the width; the floor of 1 avoids dividing by zero when
    // values is empty, and the loop then draws nothing.
    val step = size.width / values.size.coerceAtLeast(1)
    values.forEachIndexed { index, value ->
        val barHeight = (value.toFloat() / max) * size.height * grow.value
        val color = if (index == values.lastIndex) palette.accent else palette.accent.copy(alpha = 0.45f)
        // The bar takes the middle 64% of its slot with 18% margins on each side, and is at least
        // 2 px tall so zero days still show.
        drawRoundRect(
            color = color,
            topLeft = Offset(index * step + step * 0.18f, size.height - barHeight),
            size = Size(step * 0.64f, barHeight.coerceAtLeast(2f)),
            cornerRadius = CornerRadius(6f),
        )
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    val p = p
    // The label takes the leftover width through weight, and the value sits at its natural width
    // on the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = p.muted, style = T.body, modifier = Modifier.weight(1f))
        // no overflow=Ellipsis: the value shows its full text, wrapping when wide
        Text(
            value,
            color = p.text,
            style = T.bodyB,
        )
    }
}

@Composable
private fun Stat(label: String, value: Long, modifier: Modifier = Modifier) {
    val p = p
    // count up from 0 toward the value, re-animating whenever the value changes
    val anim = remember { Animatable(0f) }
    // Animatable holds a Float, so the figure is converted for the animation and back to Long when
    // shown.
    LaunchedEffect(value) { anim.animateTo(value.toFloat(), Motion.soft()) }
    Column(
        modifier = modifier.clip(RoundedCornerShape(22.dp)).background(p.card).padding(16.dp)
    ) {
        // Shows the current animated value truncated to a whole number, so the tile counts up.
        Text("${anim.value.toLong()}", color = p.text, style = T.title)
        Text(label, color = p.muted, style = T.small)
    }
}

@Composable
private fun Loading(modifier: Modifier) {
    // Places the spinner at the top start, inside the padding the caller passes.
    Box(modifier, contentAlignment = Alignment.TopStart) { Spinner() }
}
