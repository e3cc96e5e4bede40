package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.mellarex.app.data.Group
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Settings
import com.mellarex.app.data.User
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.SwitchRow
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun profileRetryButton(loadFailed: MutableState<Boolean>, userId: String) {
    // The failed flag is cleared before the refresh so the retry state goes away while the user
    // reloads.
    Btn("Try again", { loadFailed.value = false; Repo.refreshUser(userId) }, icon = Ic.refresh)
}

private fun LazyListScope.profileItems(
    userId: String, u: User, me: Palette,
    myPost: Boolean, dispColor: State<Boolean>, useDisp: MutableState<Boolean>,
    picked: State<Boolean>, isMe: Boolean,
    showBlock: MutableState<Boolean>, showReport: MutableState<Boolean>
) {
    item { profileHeaderItem(userId, u, me, myPost, dispColor, useDisp, picked, isMe, this) }
    item { SharedMedia(userId) }
    item { profileSecurityItem(userId, isMe, showBlock, showReport, this) }
}

// Adds the user to the muted list, or removes them if already muted.
private fun toggleMuted(userId: String, s: Settings): Settings =
    s.copy(muted = if (s.muted.contains(userId)) s.muted - userId else s.muted + userId)

@Composable
private fun profileSecurityRows(userId: String, blocked: Boolean, showBlock: MutableState<Boolean>, showReport: MutableState<Boolean>, scope: ColumnScope) = with(scope) {
    SetRow(Ic.lock, "Start secret chat", "A separate chat that disappears", onClick = { Repo.startSecret(userId) })
    Divider()
    // This tap only opens the confirmation. Only Block is marked as danger; Unblock is shown
    // plainly.
    SetRow(Ic.ban, if (blocked) "Unblock" else "Block", danger = !blocked, onClick = { showBlock.value = true })
    Divider()
    SetRow(Ic.flag, "Report", danger = true, onClick = { showReport.value = true })
}

private fun toggleBlock(userId: String, blocked: Boolean) {
    // Passes the opposite of the current state, so each call flips it.
    Repo.block(userId, !blocked)
}

private fun onGroupPhotoPicked(pickedPhoto: MutableState<Uri?>, uri: Uri?) {
    // A null uri, as from a cancelled picker, leaves any earlier pick in place.
    if (uri != null) {
        pickedPhoto.value = uri
    }
}

private fun uploadGroupPhoto(pickedPhoto: MutableState<Uri?>, chatId: String, f: File) {
    // The selection is cleared before the upload starts, so the picked photo is gone whether or
    // not the upload succeeds. The group photo is set only in the callback, once a URL comes back.
    pickedPhoto.value = null
    Repo.uploadAvatarFile(f) { url -> Repo.setGroupPhoto(chatId, url) }
}

@Composable
private fun groupRetryButton(reloadKey: MutableState<Int>) {
    // Bumping the counter changes the key, so anything keyed on it loads again. The number itself
    // means nothing.
    Btn("Try again", { reloadKey.value = reloadKey.value + 1 }, icon = Ic.refresh)
}

@Composable
private fun RowScope.groupInfoTopBarActions(canManage: Boolean, editing: MutableState<Boolean>) {
    if (canManage) {
        IconBtn(Ic.pencil, { editing.value = true })
    }
}

// Owner first, then admins, then everyone else.
private fun memberRoleSortKey(group: Group, userId: String): Comparable<*> =
    if (userId == group.owner) 0 else if (group.admins.contains(userId)) 1 else 2

/**
 * A user who isn't loaded, or has no name, sorts as "" and so comes before every named member.
 * Names are lowercased so case doesn't affect the order.
 */
private fun nameSortKey(us: State<Map<String, User>>, userId: String): Comparable<*> =
    us.value[userId]?.name?.lowercase() ?: ""

@Composable
private fun LazyItemScope.groupSharedMediaItem(chatId: String) {
    SharedMedia(chatId)
}

@Composable
private fun ColumnScope.privateGroupRow(group: Group, scope: CoroutineScope, chatId: String) {
    SwitchRow(Ic.lock, "Private group", "Fernway moderators can’t read its messages", group.isPrivate) { on -> scope.launch { setGroupPrivate(chatId, on) } }
}

@Composable
private fun ColumnScope.leaveDeleteRows(isOwner: Boolean, showLeave: MutableState<Boolean>, showDelete: MutableState<Boolean>) {
    SetRow(Ic.exit, "Leave group", danger = true, onClick = { showLeave.value = true })
    // Any member can leave, but only the owner is offered Delete.
    if (isOwner) {
        Divider()
        SetRow(Ic.trash, "Delete group", danger = true, onClick = { showDelete.value = true })
    }
}

private fun memberRoleChanged(scope: CoroutineScope, chatId: String, member: User, toAdmin: Boolean) {
    scope.launch { setMemberRole(chatId, member, toAdmin) }
}

private fun removeMember(scope: CoroutineScope, chatId: String, member: User) {
    scope.launch { removeMemberFromGroup(chatId, member) }
}

private fun banMember(scope: CoroutineScope, chatId: String, member: User) {
    scope.launch { banMemberFromGroup(chatId, member) }
}

private fun confirmDeleteGroup(scope: CoroutineScope, chatId: String) {
    scope.launch { deleteGroup(chatId) }
}

// --- Edit group -----------------------------------

@Composable private fun EditGroupSheet(chatId: String, name: String, description: String, onClose: () -> Unit) {
    // These are remembered without keys, so they take the initial name and description once. Later
    // changes to the arguments don't overwrite edits while the sheet is open.
    val n = remember { mutableStateOf(name) }
    val d = remember { mutableStateOf(description) }
    val uploading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Sheet(onClose, "Edit group") {
        editGroupSheetContent(scope, chatId, onClose, n, d, uploading, this)
    }
}
