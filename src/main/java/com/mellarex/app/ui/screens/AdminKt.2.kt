package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.mellarex.app.data.AdminGroupInfo
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminUserInfo
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Report
import com.mellarex.app.data.User
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.p
import kotlinx.coroutines.CoroutineScope

// ── Screens ─────────────────────────────────────────────────────────────────

// Empty state for the groups list; the wording depends on whether a search is active.
@Composable
private fun NoGroups(query: MutableState<String>) {
    Empty(
        Ic.group, "No groups",
        if (query.value.isBlank()) "Groups people make show up here."
        else "Nothing matches \u201c" + query.value + "\u201d."
    )
}

/**
 * Keys by id so a row keeps its item state when the list reorders or changes.
 */
private fun groupKey(group: AdminGroupRow): Any = group.id

private fun reportKey(report: Report): Any = report.id

private fun LazyListScope.groupDetailItems(
    info: AdminGroupInfo,
    row: AdminGroupRow,
    palette: Palette,
    scope: CoroutineScope,
    id: String,
    infoState: MutableState<AdminGroupInfo?>,
    busy: MutableState<Boolean>,
    pending: MutableState<String?>,
    selectedMember: MutableState<String?>,
    names: Map<String, String>
) {
    item { GroupHeader(row, palette) }
    item { GroupActions(row, scope, id, infoState, busy, pending) }
    item { GroupStats(info) }
    // Lazy list keys must be unique, so member ids may not repeat within one group.
    items(info.members, key = { it.id }) { member ->
        MemberRow(member, selectedMember, palette)
    }
    item { MessagesHeading() }
    val messages = info.messages
    // A null list means the messages could not be read, which is shown apart from an empty list.
    if (messages == null) {
        item { MessagesUnavailable(palette) }
    } else if (messages.isEmpty()) {
        item { NoMessages(palette) }
    } else {
        // Newest messages first.
        items(messages.reversed(), key = { it.id }) { message ->
            MessageRow(message, palette, scope, id, names, busy)
        }
    }
}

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
    item { UserHeader(user, info, palette) }
    item { UserStats(info) }
    item { UserActionsHeading() }
    item { UserActions(user, scope, id, infoState, busy, pending) }
    // The heading and rows are left out entirely when the user has no groups.
    if (info.groups.isNotEmpty()) {
        item { UserGroupsHeading() }
        items(info.groups, key = { it.id }) { group ->
            UserGroupRow(group, onGroup)
        }
    }
    item { UserFooter(palette) }
}

// Blank or zero ("0001-…") timestamps are shown as a dash.
private fun ago(time: String): String {
    if (time.isNotBlank() && !time.startsWith("0001")) {
        return shortTime(ts(time))
    }
    return "\u2014"
}

@Composable
fun AdminUserDetail(id: String, onClose: () -> Unit, onGroup: (String) -> Unit) {
    val palette = p
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<AdminUserInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<String?>(null) }
    // Keyed on id, so a new id cancels the running load and starts another.
    LaunchedEffect(id) {
        adminUserLoad(id, info)
    }
    Screen {
        AdminUserDetailContent(onClose, palette, scope, id, onGroup, info, busy, pending)
    }
}

/**
 * On failure the error is toasted and info is set to null, so the account from an earlier id is
 * cleared rather than left on screen.
 */
private suspend fun adminUserLoad(id: String, info: MutableState<AdminUserInfo?>) {
    val result = runCatching { Api.adminUser(id) }
    result.exceptionOrNull()?.let { t ->
        Repo.toast(t.message ?: "Couldn\u2019t load the account.")
    }
    info.value = result.getOrNull()
}
