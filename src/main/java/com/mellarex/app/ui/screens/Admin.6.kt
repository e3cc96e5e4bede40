package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.AdminDaily
import com.mellarex.app.data.AdminGroupInfo
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminMember
import com.mellarex.app.data.AdminUserInfo
import com.mellarex.app.data.ReportsResp
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.adminScreenCharts(daily: AdminDaily) {
    // Both charts take the same list of days, so their bars line up day for day.
    val days = daily.days
    Bars("Sign-ups", days.map { it.users })
    Bars("Messages", days.map { it.messages })
}

private fun adminScreenSetDaily(state: MutableState<AdminDaily?>, daily: AdminDaily) {
    state.value = daily
}

private fun adminScreenSetResp(state: MutableState<ReportsResp?>, resp: ReportsResp) {
    state.value = resp
}

private fun adminUserDetailSetString3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun adminUserDetailSetString6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun adminUserDetailSetString9(state: MutableState<String>, s: String) {
    state.value = s
}

private fun adminUserDetailSetInfo(state: MutableState<AdminUserInfo?>, info: AdminUserInfo) {
    state.value = info
}

private fun adminUserDetailSetFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun adminUserDetailSetString8(state: MutableState<String>, s: String) {
    state.value = s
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
    reload: (Any) -> Unit,
) {
    // Drawn before the null check so Back still works while loading.
    TopBar(title = "Group", onBack = onBack)
    val i = info.value
    val group: AdminGroupRow
    val members: List<AdminMember>
    // Until the group info arrives, only the top bar and a spinner render. The early return also
    // keeps the edit, member and delete dialogs from opening before the data is there.
    if (i == null) {
        Loading(modifier = Modifier.padding(40.dp))
        return
    } else {
        group = i.group
        members = i.members
    }
    // For a duplicate id, associateBy keeps the last member in the list.
    val byId = members.associateBy { it.id }

    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        adminGroupDetailList(i, group, palette, scope, s, editing, info, deleting, inspect, byId, this)
    }
    if (adminGroupDetailEditing(editing)) {
        // Keyed to nothing, so edits in progress survive recomposition. Because this sits inside
        // the editing branch, closing the sheet forgets it, and reopening starts again from the
        // current group name.
        val name = remember { mutableStateOf(group.name) }
        val about = remember { mutableStateOf(group.about) }
        // Dismissing only clears the flag, so unsaved edits are dropped.
        Sheet(onDismiss = { adminGroupDetailSetFlag(editing, false) }, title = "Edit group") {
            adminGroupDetailSheet(scope, s, group, name, about, editing, info)
        }
    }
    val member = adminGroupDetailMember(inspect)
    if (member != null) {
        // Clearing the inspected member is what closes this sheet.
        Sheet(onDismiss = { adminGroupDetailSetInspect(inspect, null) }, title = member.name) {
            adminGroupDetailMemberSheet(reload, member, scope, s, group, inspect, info, this)
        }
    }
    if (adminGroupDetailDeleting(deleting)) {
        Confirm(
            title = "Delete “${group.name}”?",
            body = "Gone for all ${group.members} members.",
            action = "Delete",
            onDismiss = { adminGroupDetailSetDeleting(deleting, false) },
            onConfirm = { adminGroupDetailDeleteConfirm(scope, deleting, group, onBack) },
        )
    }
}

@Composable
private fun LazyItemScope.adminGroupDetailCard(
    row: AdminGroupRow,
    scope: CoroutineScope,
    s: String,
    editing: MutableState<Boolean>,
    disable: MutableState<String>,
    remove: MutableState<Boolean>,
) {
    Card(modifier = Modifier.padding(horizontal = 14.dp)) {
        adminGroupDetailCardContent(row, scope, s, editing, disable, remove, this)
    }
}

@Composable
private fun LazyItemScope.adminGroupDetailPrivateNote(palette: Palette) {
    Text(
        "This is a private group. Its messages are hidden from admins; you can still manage its members.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        style = T.small,
        color = palette.muted,
    )
}

@Composable
private fun LazyItemScope.adminGroupDetailNoMessages(palette: Palette) {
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
    Field(
        value = adminGroupDetailName3(name),
        onValueChange = { adminGroupDetailSetName(name, it) },
        label = "Name",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
    Field(
        value = adminGroupDetailDesc6(about),
        onValueChange = { adminGroupDetailSetAbout(about, it) },
        label = "Description",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
    Btn(
        label = "Save",
        onClick = {
            adminGroupDetailSetFlag(editing, false)
            adminGroupDetailAct(scope, s, info, saveGroupEdits(row, name, about))
        },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}

@Composable
private fun LazyItemScope.adminScreenSearchField(query: MutableState<String>) {
    Field(
        value = adminScreenSearchAccounts(query),
        onValueChange = { adminScreenSetAccountQuery(query, it) },
        label = "Search accounts",
        leadingIcon = Ic.search,
        modifier = Modifier.fillMaxWidth().padding(14.dp),
    )
}

@Composable
private fun LazyItemScope.adminScreenGroupSearchField(query: MutableState<String>) {
    Field(
        value = adminScreenSearchGroups(query),
        onValueChange = { adminScreenSetGroupQuery(query, it) },
        label = "Search groups",
        leadingIcon = Ic.search,
        modifier = Modifier.fillMaxWidth().padding(14.dp),
    )
}
