/*
 * Renders the group info screen from the group and user maps that Repo exposes as state. It
 * refetches the group from Api on entry and on each retry, and shows a loading bar or an error
 * until the group is in the repo. Once the group is loaded, it shows a hero block, a row for each
 * member whose user is known, and then a delete row or a leave row depending on ownership. Boolean
 * and nullable flags decide which sheet or dialog appears below the list. Member changes and
 * deletion run in the screen's coroutine scope and report failures as toasts.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MaterialTheme.colorScheme
import androidx.compose.material3.MaterialTheme.typography
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Choice
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.P
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.ChoiceSheet
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Screen
import kotlinx.coroutines.launch

@Composable
fun GroupInfoScreen(id: String) {
    val p = P
    // Both collections are collected as state, so an upsert by Repo.applyGroup or a later repo
    // change recomposes this screen.
    val groups by Repo.groups.collectAsState()
    val users by Repo.users.collectAsState()
    val group = groups[id]
    val scope = rememberCoroutineScope()
    // Re-fetch the group directly and upsert it into the repo.
    var loadError by remember(id) { mutableStateOf<String?>(null) }
    // Keyed on id, so a different group starts with no error and a zero counter. Incrementing the
    // counter is the only way to rerun the fetch for the same id.
    var retry by remember(id) { mutableStateOf(0) }
    // The effect restarts whenever id or retry changes, and it cancels the previous run. It also
    // runs when the group is already cached, so cached data gets refreshed.
    LaunchedEffect(id, retry) {
        // The old error is cleared first, so a retry shows the progress bar again instead of the
        // stale message.
        loadError = null
        runCatching { Api.group(id) }.onSuccess(Repo::applyGroup)
            .onFailure { loadError = it.message ?: "Couldn’t load this group." }
    }
    var showEdit by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    var memberFor by remember { mutableStateOf<User?>(null) }
    var showLeave by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // Group avatar: pick an image, crop it, then upload it.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    // The picker hands back null when the user cancels. The comparison skips a state write when
    // nothing changed.
    val avatarPick = androidx.activity.compose.rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != avatarUri) avatarUri = uri
    }
    // The cropper stays on screen while a URI is held. Both dismissing and cropping clear it, and
    // only a finished crop uploads through Repo.setGroupAvatar. This sits above the early return,
    // so it composes even while the group is loading.
    avatarUri?.let { uri ->
        AvatarCropper(uri,
            onDismiss = { avatarUri = null },
            onCropped = { file -> avatarUri = null; Repo.setGroupAvatar(id, file) })
    }
    // Until the group exists in the repo, only the header and the load state are drawn. The early
    // return keeps the code below from running with a null group.
    if (group == null) { Screen {
        ScreenHeader("Group", onBack = Nav::back, back = true)
        if (loadError != null) {
            EmptyMsg(loadError!!, "Retry") { retry++ }
        } else {
            // Still loading
            LinearProgressIndicator(modifier = Modifier.padding(Dimens.md).fillMaxWidth(),
                color = BrandHorizontalGradient.first,
                trackColor = MaterialTheme.colorScheme.surfaceVariant)
        }
    }; return }
    val isAdmin = group.isAdmin(Repo.myId)
    // Ownership is a direct id match. It picks the delete row over the leave row and unlocks the
    // admin toggle and the transfer actions.
    val isOwner = group.owner == Repo.myId
    Screen {
        ScreenHeader(
            title = "", onBack = Nav::back, back = true,
            right = {
                if (isAdmin) {
                    IconButton(onClick = { showEdit = true }) {
                        Icon(Ic.edit, "Edit group", tint = MaterialTheme.colorScheme.onBackground)
                    }
                }
            },
        )
        // The list is capped at the content width and centered, so wide screens get a centered
        // column instead of stretched rows.
        LazyColumn(
            modifier = Modifier.fillMaxSize().widthIn(max = p.contentMaxWidth).align(Alignment.CenterHorizontally),
            contentPadding = PaddingValues(horizontal = p.hPadding, vertical = Dimens.md),
        ) {
            item {
                // Hero: avatar, name, about, meta
                Column(
                    Modifier.fillMaxWidth().padding(vertical = Dimens.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Only admins can tap here. The picker is limited to images, and its result
                    // goes to avatarUri, which opens the cropper above.
                    Box(Modifier.clickable(enabled = isAdmin) { avatarPick.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        GroupAvatar(group, users, size = if (p.wide) 132.dp else 110.dp)
                        if (isAdmin) {
                            // small camera affordance = this is settable
                            Box(
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .size(if (p.wide) 40.dp else 36.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary)
                                    .border(3.dp, MaterialTheme.colorScheme.surface, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Ic.camera, null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(Dimens.lg))
                            }
                        }
                    }
                    AppSpacer(Dimens.md)
                    Text(
                        group.name,
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = p.infoNameSize),
                        color = MaterialTheme.colorScheme.onBackground,
                        textAlign = TextAlign.Center,
                    )
                    // The about text is skipped when it is empty, so no stray spacer appears. Long
                    // text is cut to three lines with an ellipsis.
                    if (group.about.isNotEmpty()) {
                        AppSpacer(Dimens.xs)
                        Text(
                            group.about,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            maxLines = 3, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 420.dp),
                        )
                    }
                    AppSpacer(Dimens.xs)
                    // Plural only when the count is not 1. For example, 1 gives "1 member" and 0
                    // or 3 give "0 members" and "3 members".
                    Text(
                        "${group.memberIds.size} member${if (group.memberIds.size == 1) "" else "s"}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    AppSpacer(Dimens.lg)
                    PrimaryButton(
                        text = "Invite link",
                        icon = Ic.userPlus,
                        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                    ) { showInvite = true }
                }
            }

            // Members
            item { SectionHeader("${group.memberIds.size} member${if (group.memberIds.size == 1) "" else "s"}") }
            // A member whose user is not yet in the users map renders nothing. The count above
            // still includes that member.
            items(group.memberIds) { uid ->
                val user = users[uid] ?: return@items
                MemberRow(user, isGroupAdmin = group.admins.contains(uid), isYou = uid == Repo.myId) {
                    // Tapping your own row does nothing, because MemberRow reports isYou and only
                    // other members open the action sheet.
                    if (!it) memberFor = user
                }
            }

            // Danger zone
            item {
                AppSpacer(Dimens.xxl)
                // The owner gets Delete and never Leave; every other member gets Leave.
                if (isOwner) {
                    DangerRow("Delete group", Ic.trash) { showDelete = true }
                } else {
                    DangerRow("Leave group", Ic.logout) { showLeave = true }
                }
                AppSpacer(loose = true)
            }
        }
    }

    if (showEdit) {
        // Closing the sheet clears the flag. The sheet receives the group's current name and
        // about.
        EditGroupSheet(id, group.name, group.about) { showEdit = false }
    }
    if (showInvite) {
        InviteSheet(id, isAdmin) { showInvite = false }
    }

    // A non-null memberFor opens the action sheet for that user, and listOfNotNull drops the
    // choices that are not allowed. As an owner viewing a plain member you get five entries:
    // Message, View profile, Make admin, Make owner and Remove. A non-owner admin viewing the same
    // member gets Message, View profile and Remove. An ordinary member, or anyone viewing the
    // owner without being the owner, gets only Message and View profile.
    memberFor?.let { user ->
        val target = group.admins.contains(user.id)
        val choices = listOfNotNull(
            Choice(Ic.chat, "Message") { Nav.openChat(user.id) },
            Choice(Ic.user, "View profile") { Nav.push(Route.Profile(user.id)) },
            if (isOwner && user.id != group.owner)
                Choice(Ic.shield, if (target) "Remove as admin" else "Make admin") {
                    // Failures show a short message to the user; the same holds for
                    // transfer and removal.
                    scope.launch {
                        // The coroutine belongs to rememberCoroutineScope, so it is cancelled if
                        // this screen leaves composition before the call returns.
                        runCatching { Repo.groupSetAdmin(id, user.id, !target) }
                            .onFailure { Toast.makeText(ctx, it.message ?: "Couldn’t update this member.", Toast.LENGTH_SHORT).show() }
                    }
                } else null,
            if (isOwner && user.id != group.owner)
                Choice(Ic.crown, "Make owner") {
                    scope.launch {
                        runCatching { Repo.groupTransfer(id, user.id) }
                            .onFailure { Toast.makeText(ctx, it.message ?: "Couldn’t transfer ownership.", Toast.LENGTH_SHORT).show() }
                    }
                } else null,
            // A non-owner admin can't remove another admin; the owner
            // can't be removed at all.
            if (isAdmin && user.id != group.owner && (isOwner || !target))
                Choice(Ic.trash, "Remove", danger = true) {
                    scope.launch {
                        runCatching { Repo.groupRemove(id, user.id) }
                            .onFailure { Toast.makeText(ctx, it.message ?: "Couldn’t remove this member.", Toast.LENGTH_SHORT).show() }
                    }
                } else null,
        )
        // Dismissing clears memberFor, which removes the sheet on the next composition.
        ChoiceSheet(user.name, choices) { memberFor = null }
    }

    if (showLeave) {
        Confirm(
            title = "Leave ${group.name}?",
            body = if (isOwner) "Ownership passes to another member." else "Rejoin anytime with a link.",
            confirmText = "Leave",
            onDismiss = { showLeave = false },
        ) { Repo.leaveGroup(id) { Nav.home() } }
    }
    if (showDelete) {
        Confirm(
            title = "Delete ${group.name}?",
            body = "Gone for everyone.",
            confirmText = "Delete",
            onDismiss = { showDelete = false },
        ) {
            scope.launch {
                // The app goes home only after a successful delete. On failure the screen stays
                // and a toast shows the error message or the fallback text.
                runCatching { Repo.deleteGroup(id) }.onSuccess { Nav.home() }
                    .onFailure { Toast.makeText(ctx, it.message ?: "Couldn’t delete this group.", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}

/**
 * Draws one member row with avatar, name, an optional Admin tag and a You marker. The click
 * callback receives isYou, so the caller decides what a tap on your own row does.
 */
@Composable private fun MemberRow(user: User, isGroupAdmin: Boolean, isYou: Boolean, onClick: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick(isYou) }
            .padding(horizontal = Dimens.md, vertical = Dimens.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarView(user, size = P.rowAvatar)
        AppSpacer(Dimens.sm, axis = Axis.Horizontal)
        // The weight lets the name column take the leftover width, which pushes the You marker to
        // the far end.
        Column(Modifier.weight(1f)) {
            Text(user.name, style = typography.bodyMedium, color = colorScheme.onBackground)
            // Rows mark only explicit admins.
            if (isGroupAdmin) {
                Text("Admin", style = typography.labelSmall, color = colorScheme.onSurfaceVariant)
            }
        }
        if (isYou) {
            Text("You", style = typography.labelMedium, color = colorScheme.onSurfaceVariant)
        }
    }
}
