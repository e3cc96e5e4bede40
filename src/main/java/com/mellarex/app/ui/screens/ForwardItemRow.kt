/*
 * Draws one row of a list of chat ids: the chat's avatar and display name, with a tap that runs
 * ForwardAction for that chat and message. The row reads the chats and users maps through their
 * State holders during composition, so a change to either map recomposes it. The remembered
 * ForwardAction is rebuilt only when onDismiss, the message or the chat id changes.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.ChatRow
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.ChatAvatar
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

/** One forwardable-chat cell: avatar + name; tap = [ForwardAction]. */
class ForwardItemRow(
    private val items: List<String>,
    private val onDismiss: () -> Unit,
    private val m: Message,
    private val chats: State<Map<String, ChatRow>>,
    private val users: State<Map<String, User>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val id = items[i]
        // Throws if the id has no entry in the chats map, so every id in items must be a key
        // there.
        val ch = chats.value[id]!!
        Row(
            Modifier.fillMaxWidth()
                .press(onClick = remember(onDismiss, m, id) { ForwardAction(onDismiss, m, id) })
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatAvatar(id, 42.dp)
            Spacer(Modifier.width(12.dp))
            // Tries the group name first, then "My Notes" for the own id, then the user's name,
            // the peer's name, and finally an empty string.
            val name = ch.group?.name ?: if (id == Repo.myId) "My Notes" else (users.value[id]?.name ?: ch.peer?.name ?: "")
            Text(name, color = p.text, style = T.bodyB)
        }
    }
}
