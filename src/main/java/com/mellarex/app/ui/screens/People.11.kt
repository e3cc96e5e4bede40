package com.mellarex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Api
import com.mellarex.app.data.InvitePreview
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.p
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AddMembersScreen(group: String) {
    val groups = Repo.groups.collectAsState()
    // An unloaded group gives an empty set rather than null.
    val members = groups.value[group]?.members?.toSet() ?: emptySet()
    PeoplePicker(
        "Add people", members, "Add", false,
        onConfirm = { _, add ->
            val g = Api.addMembers(group, add)
            Repo.applyGroup(g)
            Nav.pop()
        },
    )
}

@Composable
fun JoinScreen(code: String) {
    val palette = p
    val info = remember { mutableStateOf<InvitePreview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val joining = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on code, so a new invite code cancels the pending preview and fetches again. Any
    // failure is caught and its message, which may be null, is shown in place of the preview.
    LaunchedEffect(code) {
        runCatching { Api.invitePreview(code) }.fold({ info.value = it }, { error.value = it.message })
    }

    Screen {
        joinScreenContent(palette, scope, code, error, info, joining, this)
    }
}

// Opens the chat when already a member, otherwise sends the join request.
internal fun onJoinTapped(preview: InvitePreview, scope: CoroutineScope, joining: MutableState<Boolean>, code: String) {
    if (preview.joined) {
        Nav.replace(Route.Chat(preview.id))
    } else {
        // Set before launching so the flag is already true when the request starts; joinRequest
        // receives the state and owns it from here.
        joining.value = true
        scope.launch { joinRequest(code, joining) }
    }
}

@Composable
fun ShareSheet(s: MainActivity.Shared, done: () -> Unit) {
    val chats = Repo.chats.collectAsState()
    val users = Repo.users.collectAsState()

    Sheet(done, "Send to…") {
        shareSheetContent(s, chats, done, users, this)
    }
}
