package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Group
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.p
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.comparisons.compareBy

@Composable
fun ProfileScreen(id: String) {
    val p = p
    val users by Repo.users.collectAsState()
    val presence by Repo.presence.collectAsState()
    val me by Repo.me.collectAsState()
    val storiesResp by Repo.stories.collectAsState()

    // Refresh this user's profile when the screen opens.
    LaunchedEffect(id) { Repo.refreshUser(id) }

    // Give up waiting after 10 seconds. Resets whenever we open a new profile.
    val gaveUp = remember(id) { mutableStateOf(false) }
    // Keyed on gaveUp.value as well as id: when the 10000 ms delay sets it true, the effect
    // relaunches and finds nothing to do, so the timer fires once per id.
    LaunchedEffect(id, gaveUp.value) {
        if (!gaveUp.value) { delay(10000); gaveUp.value = true }
    }

    val u = users[id]
    // Unlike gaveUp, these flags are not keyed on id, so an open sheet stays open if the screen
    // switches to another id.
    val verifiedSheet = remember { mutableStateOf(false) }
    val reportSheet = remember { mutableStateOf(false) }
    val blockSheet = remember { mutableStateOf(false) }
    // False when me is still null, so the sheet offers Block until my data loads.
    val blocked = me?.blocked?.contains(id) == true
    val hasStory = storiesResp.stories.any { it.owner == id }

    Screen {
        profileContent(u, hasStory, id, storiesResp, p, presence, blocked, reportSheet, gaveUp, verifiedSheet, blockSheet, this)
    }

    if (verifiedSheet.value) {
        Sheet({ verifiedSheet.value = false }, "Verified account") {
            verifiedSheetContent(p, this)
        }
    }
    if (reportSheet.value) ReportSheet(id, null) { reportSheet.value = false }
    if (blockSheet.value) {
        Confirm(
            title    = if (blocked) "Unblock?" else "Block ${u?.name}?",
            body     = if (blocked) "They can reach you again."
                       else "No messages or calls. They aren\u2019t told.",
            action   = if (blocked) "Unblock" else "Block",
            danger   = !blocked,
            onDismiss = { blockSheet.value = false },
            onConfirm = { confirmBlock(id, blocked) },
        )
    }
}

@Composable
private fun RowScope.topBarMoreButton(reportSheet: MutableState<Boolean>) {
    IconBtn(Ic.more, { reportSheet.value = true })
}

private fun LazyListScope.groupInfoContent(
    g: Group,
    p: Palette,
    amAdmin: Boolean,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    myId: String?,
    headerState: MutableState<Boolean>,
    users: State<Map<String, User>>,
    pendingRemove: MutableState<String?>,
    pendingLeave: Boolean,
    scope: CoroutineScope,
    confirmLeave: MutableState<Boolean>,
    pendingDelete: MutableState<Boolean>,
) {
    item { groupHeaderItem(g, p, amAdmin, photoLauncher, myId, headerState) }
    item { groupActionsItem(amAdmin, g, p, myId) }

    // Sorted first by the member's place in the group, then by the users list.
    val ordered = g.members.sortedWith(compareBy(
        { memberSortKey(g, it) },
        { memberSortKeyState(users, it) },
    ))

    // Lazy list keys must be unique, so each member may appear only once; the "m:" prefix keeps
    // these apart from other items' keys.
    items(ordered, key = { "m:$it" }) { id ->
        val idx = ordered.indexOf(id)
        groupMemberItem(ordered, users, g, p, pendingRemove, idx)
    }

    item { groupFooterItem(myId) }

    item { groupLeaveItem(pendingLeave, g, scope, myId, confirmLeave, pendingDelete) }
}

private fun LazyListScope.pickedChips(
    picked: SnapshotStateList<String>,
    p: Palette,
    usersState: State<Map<String, User>>,
) {
    // Snapshot of picked, so the key and item lambdas index one fixed list even if picked changes
    // before they run.
    val keys = picked.toList()
    items(keys.size, key = { "pk:${keys[it]}" }) { i ->
        pickedChipItem(keys, picked, p, usersState, i)
    }
}

private fun LazyListScope.pickerUsers(
    all: List<User>,
    picked: SnapshotStateList<String>,
    p: Palette,
) {
    // The message item is added on top of zero user rows; nothing else changes when the list is
    // empty.
    if (all.isEmpty()) item { pickerEmptyMessage() }
    items(all.size, key = { "pu:${all[it].userId}" }) { i ->
        pickerUserItem(all, picked, p, i)
    }
}

private fun LazyListScope.shareSheetList(
    usersState: State<Map<String, User>>,
    pending: MainActivity.Shared?,
    onDone: () -> Unit,
    myIdState: State<String?>,
) {
    val myId = Repo.myId
    // My own id first, then everyone else.
    val others = usersState.value.keys.filter { it != myId }
    // Built once per call, so my entry and each key in others get one row each.
    val ordered = listOf(myId) + others

    items(ordered, key = { "s:$it" }) { id ->
        val idx = ordered.indexOf(id)
        shareSheetItem(ordered, pending, onDone, usersState, myIdState, idx)
    }
}
