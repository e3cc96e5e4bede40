package com.mellarex.app.ui.screens

import androidx.compose.runtime.Composable
import com.mellarex.app.data.AdminGroupInfo
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminMember
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SetRow
import kotlinx.coroutines.launch

@Composable
private fun groupCardActions(
    row: AdminGroupRow,
    scope: kotlinx.coroutines.CoroutineScope,
    id: String,
    setEditing: (Boolean) -> Unit,
    setGroupInfo: (AdminGroupInfo?) -> Unit,
    setConfirmDelete: (Boolean) -> Unit,
) {
    SetRow(Ic.pencil, "Edit name or description", onClick = { setEditing(true) })
    // Photo removal is offered only when an avatar is set.
    if (!row.avatar.isNullOrEmpty()) {
        SetRow(Ic.image, "Remove group photo", chevron = false, onClick = {
            runGroupAction(scope, id, setGroupInfo) { Api.adminUpdateGroup(row.id, "removePhoto" to true) }
        })
    }
    SetRow(Ic.trash, "Delete group", danger = true, chevron = false, onClick = { setConfirmDelete(true) })
}

private suspend fun loadGroup(id: String, setGroupInfo: (AdminGroupInfo?) -> Unit) {
    runCatching { Api.adminGroup(id) }
        .onSuccess { setGroupInfo(it) }
        .onFailure { e ->
            Repo.toast(e.message ?: "Couldn\u2019t load the group.")
            // A failed load clears the group rather than leaving stale data on screen.
            setGroupInfo(null)
        }
}

private fun runGroupAction(
    scope: kotlinx.coroutines.CoroutineScope,
    id: String,
    setGroupInfo: (AdminGroupInfo?) -> Unit,
    action: suspend () -> Unit,
) {
    // Failures are caught here, so the reload below runs whether or not the action succeeded, and
    // the page shows the server's state either way.
    scope.launch {
        runCatching { action() }
            .onFailure { Repo.toast(it.message ?: "Something went wrong.") }
        // Reload so the page reflects the change.
        loadGroup(id, setGroupInfo)
    }
}

@Composable
private fun groupMembersLabel(group: AdminGroupInfo) {
    SectionLabel("Members \u00b7 ${group.members.size}")
}

private fun memberKey(m: AdminMember) = m.id
private fun msgKey(m: Message) = m.id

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
    // Each action closes the sheet first, so it is gone before any request runs.
    SetRow(Ic.user, "View account", onClick = {
        setSelectedMember(null); openDm(member.id)
    })
    // Only members who are not already owner get this option.
    if (member.role != "owner") {
        SetRow(Ic.crown, "Make owner", chevron = false, onClick = {
            setSelectedMember(null)
            runGroupAction(scope, id, setGroupInfo) { Api.adminSetOwner(row.id, member.id) }
        })
    }
    SetRow(Ic.exit, "Remove", danger = true, chevron = false, onClick = {
        setSelectedMember(null)
        runGroupAction(scope, id, setGroupInfo) { Api.removeMember(row.id, member.id) }
    })
}

private fun deleteGroupConfirm(
    scope: kotlinx.coroutines.CoroutineScope,
    setConfirmDelete: (Boolean) -> Unit,
    group: AdminGroupRow,
    onClose: () -> Unit,
) {
    // The dialog closes before the request starts. The screen only closes on success, and there is
    // no reload because the group is gone.
    setConfirmDelete(false)
    scope.launch {
        runCatching { Api.deleteGroup(group.id) }
            .onSuccess { onClose() }
            .onFailure { Repo.toast(it.message ?: "Something went wrong.") }
    }
}
