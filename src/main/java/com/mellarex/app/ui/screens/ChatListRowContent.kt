/*
 * Draws one entry of the chat list. ChatListRowContent looks up its row by id in the chats state,
 * works out the pinned flag and whether a divider follows, and passes these to ChatListRow with a
 * remembered handler that writes the id into menu. ChatListRow lays out the avatar, name, preview,
 * time and unread badge, and its press opens the chat. chatName picks the title.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Badge
import com.mellarex.app.ui.ChatAvatar
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.mellarex.app.data.ChatRow

internal class ChatListRowContent(
    private val id: String,
    private val pinned: List<String>,
    private val index: Int,
    private val chats: State<Map<String, ChatRow>>,
    private val rows: State<List<Map.Entry<String, ChatRow>>>,
    private val menu: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // If chats no longer holds this id, the lambda returns early and nothing is drawn.
        val row = chats.value[id] ?: return

        val isPinned = pinned.contains(id)
        // Every entry but the last gets a divider: with three rows, indexes 0 and 1 show one and
        // index 2 does not.
        val showDivider = index < rows.value.size - 1
        // Keyed on id, the handler stays the same object across recompositions while the id is
        // unchanged.
        val onMark = remember(id) { OpenChatMenuPinned(menu, id) }
        ChatListRow(id = id, row = row, pinned = isPinned, divider = showDivider, onMark = onMark)
    }
}

/** One chat in the list: avatar, name, last message, time and unread count. */
@Composable
internal fun ChatListRow(id: String, row: ChatRow, pinned: Boolean, modifier: Modifier = Modifier, divider: Boolean, onMark: () -> Unit) {
    val t = p
    val last = row.last
    Column(modifier.press(long = onMark) { Nav.openChat(id) }) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatAvatar(id, 52.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (row.secret) Icon(Ic.lock, "Secret chat", Modifier.size(14.dp).padding(end = 3.dp), tint = t.ok)
                    // weight with fill = false lets a long name shrink and ellipsize while leaving
                    // room for the pinned icon after it.
                    Text(chatName(id, row), color = t.text, style = T.bodyB, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false))
                    if (pinned) Icon(Ic.target, "Pinned", Modifier.padding(start = 4.dp).size(13.dp), tint = t.muted)
                }
                if (last != null) Text(if (last.deleted) "Message deleted" else Repo.preview(last), color = t.muted,
                    style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                if (last != null) Text(clock(ts(last.createdAt)), color = t.muted, style = T.tiny)
                if (row.unread > 0) Badge(row.unread, Modifier.padding(top = 4.dp))
            }
        }
        // 80 dp is the 16 dp row padding plus the 52 dp avatar plus the 12 dp text padding, which
        // matches the start of the text column.
        if (divider) Divider(indent = 80.dp)
    }
}

internal fun chatName(id: String, row: ChatRow?): String = when {
    // A group name wins. Otherwise the user's own peer id gets the fixed notes title, and any
    // other id uses the peer's name or Repo.nameOf.
    row?.group != null -> row.group.name
    Repo.peerOf(id) == Repo.myId -> "My Notes"
    else -> row?.peer?.name ?: Repo.nameOf(Repo.peerOf(id))
}
