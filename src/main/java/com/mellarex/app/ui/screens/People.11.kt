/*
 * Shows the picker for where to send a pending share. ShareSheet collects the repository's chat
 * and user maps as Compose state and opens a sheet titled "Send to…". The sheet previews the
 * shared text and file count, then lists one row per chat id in a height-capped lazy list. The
 * close callback and both states are passed down to every row, not the map values.
 */
package com.mellarex.app.ui.screens

// The share sheet of People.kt, shown while MainActivity.shared holds a share.

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.ChatRow
import com.mellarex.app.data.User
import com.mellarex.app.ui.T
import com.mellarex.app.ui.plural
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
fun ShareSheet(s: MainActivity.Shared, done: () -> Unit) {
    val chats = Repo.chats.collectAsState()
    val users = Repo.users.collectAsState()

    Sheet(done, "Send to…") {
        shareSheet(s, chats, done, users)
    }
}

@Composable
private fun ColumnScope.shareSheet(
    shared: MainActivity.Shared,
    chatsState: State<Map<String, ChatRow>>,
    onClose: () -> Unit,
    usersState: State<Map<String, User>>,
) {
    // Blank text gets no preview line, and long text is cut to three lines with an ellipsis.
    if (shared.text.isNotBlank())
        Text(
            shared.text,
            style = T.small,
            color = p.muted,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 22.dp),
        )
    if (shared.uris.isNotEmpty())
        Text(
            plural(shared.uris.size, "file"),
            style = T.small,
            color = p.muted,
            modifier = Modifier.padding(horizontal = 22.dp),
        )
    // The cap keeps a long chat list scrolling inside the sheet rather than growing past 480dp.
    LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
        shareSheetList(chatsState, shared, onClose, usersState)
    }
}

private fun LazyListScope.shareSheetList(
    chatsState: State<Map<String, ChatRow>>,
    pending: MainActivity.Shared,
    onDone: () -> Unit,
    usersState: State<Map<String, User>>,
) {
    val myId = Repo.myId
    // My own id first, then everyone else.
    val others = chatsState.value.keys.filter { it != myId }
    // Example: keys {a, me, b} with myId me give [me, a, b]. myId is listed even when it has no
    // chat of its own.
    val ordered = listOf(myId) + others

    // LazyColumn needs unique keys, and dropping myId from others keeps them unique.
    items(ordered, key = { "s:$it" }) { id ->
        val idx = ordered.indexOf(id)
        ShareSheetItem(ordered, pending, onDone, chatsState, usersState)(this, idx)
    }
}
