/*
 * Two admin screens: one shows a single user account fetched by id and lets the admin toggle the
 * verified badge and suspension, edit name, username and bio, remove the profile photo, sign the
 * user out everywhere or delete the account; the other shows a group's stats and member list. Each
 * screen keeps the fetched record in a remembered nullable state, loads it from a LaunchedEffect
 * keyed on the id, and shows a loading placeholder until that state is non-null. On the user
 * screen, every mutating action except delete goes through act, which launches on the
 * composition's scope, toasts any failure and then reloads, so the rows always redraw from freshly
 * fetched data. Sign-out and delete first pass through a confirmation dialog chosen by a string
 * state. Member rows on the group screen hand the member id to onUser, so the caller can open the
 * user screen.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.AdminGroupInfo
import com.mellarex.app.data.AdminUserInfo
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.SwitchRow
import com.mellarex.app.ui.p
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows one account by id with admin controls; every switch and row reads from the last fetched
 * AdminUserInfo, and changes reach the screen only through a reload.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun AdminUserDetail(
    id: String,
    onClose: () -> Unit,
) {
    val p = p
    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()

    // Null means nothing has loaded yet. A failed first load leaves it null, so the loading text
    // stays on screen.
    val info = remember { mutableStateOf<AdminUserInfo?>(null) }
    val editing = remember { mutableStateOf(false) }
    // Holds "signout" or "delete" to pick the confirmation dialog below; null shows no dialog.
    val pendingAction = remember { mutableStateOf<String?>(null) }

    // Cancellation is rethrown so that leaving the screen or changing id stops quietly instead of
    // toasting. Any other error toasts its message, or the fallback text, and keeps whatever info
    // was already shown.
    suspend fun load() {
        try {
            info.value = Repo.adminDetail(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Repo.toast(e.message ?: "Couldn\u2019t load this account.")
        }
    }

    // Run an action, toast its error if it fails, then re-pull detail so
    // the rows below stay in step.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            // runCatching also traps CancellationException, so it is rethrown here to end the
            // coroutine rather than toast it and reload.
            runCatching { block() }.exceptionOrNull()?.let { e ->
                if (e is CancellationException) throw e
                Repo.toast(e.message ?: "Something went wrong.")
            }
            // Reload runs after success and after failure alike, so a switch the server rejected
            // returns to the stored value.
            load()
        }
    }

    // Keyed on id: a new id cancels any running load and starts another, while the old account
    // stays visible until the new one arrives.
    LaunchedEffect(id) { load() }

    Screen {
        val detail = info.value
        if (detail == null) {
            TopBar("Account", onBack = onClose)
            Box(Modifier.fillMaxSize().weight(1f), Alignment.Center) {
                Text("Loading\u2026", color = p.textTertiary, fontSize = 14.sp)
            }
            // Ends the Screen content early, so nothing below composes while loading.
            return@Screen
        }
        val user = detail.user

        // These drafts are keyed on user, so they reset to the stored values whenever a reload
        // yields a user that differs from the previous key. Otherwise they survive recomposition,
        // which lets text typed in the edit dialog persist.
        val nick = remember(user) { mutableStateOf(user.nick) }
        val username = remember(user) { mutableStateOf(user.username) }
        val bio = remember(user) { mutableStateOf(user.bio) }

        TopBar(
            title = "Account",
            onBack = onClose,
            actions = {
                if (user.admin) {
                    // Admin is checked first, so an account that is both admin and banned shows
                    // only the ADMIN pill.
                    Text(
                        "ADMIN",
                        color = p.surface,
                        fontSize = 9.sp,
                        maxLines = 1,
                        modifier =
                            Modifier
                                .padding(end = 14.dp)
                                .background(
                                    p.textPrimary,
                                    PillShape,
                                ).padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                } else if (user.banned) {
                    Text(
                        "SUSPENDED",
                        color = p.surface,
                        fontSize = 9.sp,
                        maxLines = 1,
                        modifier =
                            Modifier
                                .padding(end = 14.dp)
                                .background(p.danger, PillShape)
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                    )
                }
            },
        )

        // Weight gives the list all height left under the top bar.
        Column(Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            ) {
                item {
                    UserProfileCard(
                        u =
                            UserProfileFields(
                                id = user.id,
                                nick = user.nick,
                                avatar = user.avatar,
                                bio = user.bio,
                                verified = user.verified,
                                premium = user.premium,
                                online = user.online,
                                lastSeen = user.lastSeen,
                            ),
                        onDismiss = onClose,
                    ) {
                    }
                }

                item {
                    SectionHead("Activity")
                    Card {
                        InfoLine("Joined", ago(detail.joined))
                        // When online is true, lastSeen is ignored.
                        InfoLine("Last seen", if (detail.online) "online now" else ago(detail.lastSeen))
                        InfoLine("Messages sent", detail.messages.toString())
                        InfoLine("Groups", detail.groups.size.toString())
                        InfoLine("Reports against", detail.reports.toString())
                        // An empty string means no premium, "ads" and "play" name their source,
                        // and any other non-empty value, e.g. "gift", shows plain "Yes".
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
                }

                item {
                    SectionHead("Actions")
                    Card {
                        // The checked value comes from user.verified, so it only changes once
                        // act's reload replaces info.
                        SwitchRow(Ic.verified, "Verified badge", null, user.verified) { on ->
                            act { Repo.adminSetVerified(user.id, on) }
                        }
                        // Admins get no suspend switch and, further down, no delete row.
                        if (!user.admin) {
                            SwitchRow(Ic.ban, "Suspended", "Can\u2019t sign in or use Veep", user.banned) { on ->
                                act { Repo.adminSetBanned(user.id, on) }
                            }
                        }
                        SetRow(
                            Ic.pencil,
                            "Edit name, username or bio",
                            onClick = { editing.value = true },
                        )
                        // Shown only when avatar is neither null nor empty.
                        if (!user.avatar.isNullOrEmpty()) {
                            SetRow(
                                Ic.image,
                                "Remove profile photo",
                                chevron = false,
                                onClick = { act { Repo.adminRemoveAvatar(user.id) } },
                            )
                        }
                        // Doesn't act directly; it only opens the sign-out confirmation through
                        // pendingAction.
                        SetRow(
                            Ic.logout,
                            "Sign out on every device",
                            chevron = false,
                            onClick = { pendingAction.value = "signout" },
                        )
                        if (!user.admin) {
                            SetRow(
                                Ic.trash,
                                "Delete account",
                                danger = true,
                                chevron = false,
                                onClick = { pendingAction.value = "delete" },
                            )
                        }
                    }
                }

                // Items are keyed by group id; LazyColumn throws if two groups share an id.
                items(detail.groups, key = { it.id }) { g ->
                    Text(g.name, color = p.textPrimary, fontSize = 15.sp)
                }
            }
        }

        // Cancel or dismiss closes without resetting the drafts, so reopening shows the unsaved
        // text until the next reload changes user.
        if (editing.value) {
            AlertDialog(
                onDismissRequest = { editing.value = false },
                title = { Text("Edit account") },
                text = {
                    Column {
                        OutlinedTextField(
                            value = nick.value,
                            onValueChange = { nick.value = it },
                            label = { Text("Name") },
                        )
                        OutlinedTextField(
                            value = username.value,
                            onValueChange = { username.value = it },
                            label = { Text("Username") },
                        )
                        OutlinedTextField(
                            value = bio.value,
                            onValueChange = { bio.value = it },
                            label = { Text("Bio") },
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        editing.value = false
                        act { Repo.adminEditUser(user.id, nick.value, username.value, bio.value) }
                    }) { Text("Save") }
                },
                dismissButton = {
                    TextButton(onClick = { editing.value = false }) { Text("Cancel") }
                },
            )
        }

        // Any value other than the two handled here shows no dialog.
        when (pendingAction.value) {
            "signout" ->
                AlertDialog(
                    onDismissRequest = { pendingAction.value = null },
                    title = { Text("Sign out on every device?") },
                    confirmButton = {
                        TextButton(onClick = {
                            pendingAction.value = null
                            act { Repo.adminSignOut(user.id) }
                        }) { Text("Sign out") }
                    },
                    dismissButton = {
                        TextButton(onClick = { pendingAction.value = null }) { Text("Cancel") }
                    },
                )
            "delete" ->
                AlertDialog(
                    onDismissRequest = { pendingAction.value = null },
                    title = { Text("Delete this account?") },
                    confirmButton = {
                        TextButton(onClick = {
                            pendingAction.value = null
                            scope.launch {
                                // Delete bypasses act and never reloads: success closes the screen
                                // via onClose, and failure toasts and leaves the screen open.
                                try {
                                    Repo.adminDeleteUser(user.id)
                                    onClose()
                                } catch (e: Throwable) {
                                    Repo.toast(e.message ?: "Something went wrong.")
                                }
                            }
                        }) { Text("Delete") }
                    },
                    dismissButton = {
                        TextButton(onClick = { pendingAction.value = null }) { Text("Cancel") }
                    },
                )
        }
    }
}

/**
 * Shows one group's stats, description and members, read-only, loaded by id. A member tap is
 * passed to onUser with that member's id.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun AdminGroupDetail(
    id: String,
    onClose: () -> Unit,
    onUser: (String) -> Unit,
) {
    val p = p
    val scope = rememberCoroutineScope()
    // Null until the first successful fetch; a failed fetch leaves the loading text in place.
    val info = remember { mutableStateOf<AdminGroupInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }

    // Same pattern as the user screen's load: cancellation is rethrown, other errors toast and
    // keep any previous info.
    suspend fun load() {
        try {
            info.value = Repo.adminGroupFetch(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Repo.toast(e.message ?: "Couldn\u2019t load this group.")
        }
    }

    // Reloads whenever id changes, showing the old group until the new one arrives.
    LaunchedEffect(id) { load() }

    Screen {
        val g = info.value
        if (g == null) {
            TopBar("Group", onBack = onClose)
            Box(Modifier.fillMaxSize().weight(1f), Alignment.Center) {
                Text("Loading\u2026", color = p.textTertiary, fontSize = 14.sp)
            }
            return@Screen
        }

        // Title joins the group name after a middle dot, e.g. "Group · Chess club".
        TopBar("Group \u00b7 ${g.name}", onBack = onClose)
        // The whole body scrolls as one column, and members are added with forEach rather than
        // lazily, so every member row composes at once.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                SectionHead("Stats")
                InfoLine("Owner", g.ownerNick)
                InfoLine("Members", g.memberCount.toString())
                InfoLine("Messages", g.messages.toString())
                InfoLine("Created", ago(g.created))
                // Private groups get a "Join: by request" line; public groups get no Join line at
                // all.
                if (g.private) InfoLine("Join", "by request")

                // The About section is skipped entirely for an empty description.
                if (g.desc.isNotEmpty()) {
                    SectionHead("About")
                    Text(g.desc, color = p.textSecondary, fontSize = 15.sp)
                }

                SectionHead("Members")
                // Each row's subtitle is "Admin" or "Member" from m.admin, and tapping it passes
                // m.id to onUser.
                g.members.forEach { m ->
                    UserRow(
                        avatar = m.avatar,
                        premium = m.premium,
                        verified = m.verified,
                        name = m.nick,
                        subtitle = if (m.admin) "Admin" else "Member",
                        onClick = { onUser(m.id) },
                    )
                }
            }
        }
    }
}
