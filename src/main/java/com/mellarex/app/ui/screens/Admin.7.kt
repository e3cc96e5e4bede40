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
import com.mellarex.app.data.AdminStats
import com.mellarex.app.data.AdminUserInfo
import com.mellarex.app.data.Api
import com.mellarex.app.data.User
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.SwitchRow
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ── User detail ── */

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
    TopBar("Account", onBack)
    // Until the account info arrives, only the top bar and a spinner are drawn. The list, edit
    // sheet and confirm dialogs need the loaded user.
    val info = infoState.value ?: run {
        Loading(Modifier.padding(40.dp))
        return
    }
    val user = info.user
    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        LazyColumnItems(info, user, palette, scope, userId, infoState, editingState, actionState, onOpenUser)
    }
    // ── edit sheet ──
    if (editingState.value) {
        // Each field starts from the loaded user and lives only while the sheet is shown, so
        // reopening the sheet drops unsaved edits and reloads the current values.
        val name = remember { mutableStateOf(user.name) }
        val username = remember { mutableStateOf(user.username) }
        val bio = remember { mutableStateOf(user.bio) }
        // Dismissing the sheet only closes it and saves nothing.
        Sheet({ editingState.value = false }, "Edit ${user.name}") {
            Field(name.value, { name.value = it }, "Name", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Field(username.value, { username.value = it }, "Username", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Field(bio.value, { bio.value = it }, "Bio", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Btn("Save", {
                // The sheet closes before the request starts, so a failed save does not reopen it.
                editingState.value = false
                adminUserDetailAct(scope, userId, infoState) {
                    // All three fields are always sent, even ones left unchanged.
                    Api.adminUpdateUser(user.id, "name" to name.value, "username" to username.value, "bio" to bio.value)
                }
            }, Modifier.fillMaxWidth().padding(16.dp))
        }
    }
    // ── confirms ──
    when (actionState.value) {
        "signout" -> Confirm("Sign ${user.name} out everywhere?", "Signs out every device.", "Sign out", onDismiss = { actionState.value = null }, onConfirm = {
            actionState.value = null
            adminUserDetailAct(scope, userId, infoState) { Api.adminSignOut(user.id) }
        })
        "delete" -> Confirm("Delete ${user.name}’s account?", "Account, messages and stories, for good.", "Delete", onDismiss = { actionState.value = null }, onConfirm = {
            adminUserDetailDelete(scope, actionState, user, onBack)
        })
    }
}

// ── profile ──
@Composable
private fun LazyItemScope.adminUserDetailInfoCard(info: AdminUserInfo) {
    Card(Modifier.padding(horizontal = 14.dp)) { adminUserDetailCardContent(info) }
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
    Card(Modifier.padding(horizontal = 14.dp)) {
        adminUserDetailSettings(user, scope, userId, infoState, editingState, actionState)
    }
}

// ── private chats are never listed ──
@Composable
private fun LazyItemScope.adminUserDetailMuted(palette: Palette) {
    Text("One-to-one chats and secret chats are private and never shown here.", Modifier.padding(20.dp), color = palette.muted, style = T.small)
}

/* ── Admin overview ── */

// ── sign-up settings ──
@Composable
private fun LazyItemScope.adminSettingsCard(
    stats: AdminStats,
    scope: CoroutineScope,
    statsState: MutableState<AdminStats?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    Card {
        SwitchRow(Ic.shield, "Verify new accounts automatically", "New accounts get the badge", stats.settings.autoVerify, { enabled ->
            scope.launch {
                busyState.value = true
                // On success the stats returned by the server replace the state, so the switch
                // shows the stored value. On failure the state is left as it was, so the switch
                // stays where it was and the message is shown.
                runCatching { Api.adminSettings("autoVerify" to enabled); Api.adminStats() }
                    .onSuccess { statsState.value = it }
                    .onFailure { errorState.value = it.message }
                // This runs after either outcome, because runCatching keeps the exception from
                // skipping it.
                busyState.value = false
            }
        })
        SwitchRow(Ic.ban, "Pause new sign-ups", "Nobody new can create an account", stats.settings.signupsOff, { paused ->
            scope.launch {
                busyState.value = true
                // This sends only the one changed key, so autoVerify is not sent along with it.
                runCatching { Api.adminSettings("signupsOff" to paused); Api.adminStats() }
                    .onSuccess { statsState.value = it }
                    .onFailure { errorState.value = it.message }
                busyState.value = false
            }
        })
    }
}

private fun onAdminSearchChange(searchState: MutableState<String>, it: String) {
    searchState.value = it
}

// stable list key for a user row
private fun adminUserKey(it: User): Any = it.id

private fun onAdminFilterChange(filterState: MutableState<String>, it: String) {
    filterState.value = it
}
