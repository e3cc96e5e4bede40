/*
 * Renders one share-sheet row for the chat id at the given index, showing an avatar and a title.
 * Tapping the row sends the shared content there through ShareSendAction. The chat and user maps
 * are read from State during composition, so the title recomposes when either map changes.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mellarex.app.MainActivity
import com.mellarex.app.data.ChatRow
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.ChatAvatar
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press

class ShareSheetItem(
    private val items: List<String>,
    private val shared: MainActivity.Shared,
    private val done: () -> Unit,
    private val chatsDelegate: State<Map<String, ChatRow>>,
    private val usersDelegate: State<Map<String, User>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val id = items[index]
        // Keyed on shared, id and done, so the same action is reused across recompositions until
        // one of them changes.
        val sendToThis = remember(shared, id, done) {
            ShareSendAction(shared, id, done)
        }

        Row(
            Modifier
                .fillMaxWidth()
                .press { sendToThis() }
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChatAvatar(id, 44.dp)
            Spacer(Modifier.width(12.dp))
            val chatRow = chatsDelegate.value[id]
            // Title fallback order: the group name, then "My Notes" for the user's own id, then
            // the user's name, then the chat peer's name, else empty.
            val title = chatRow?.group?.name ?: if (id == Repo.myId) "My Notes" else {
                val user = usersDelegate.value[id]
                user?.name ?: chatsDelegate.value[id]?.peer?.name.orEmpty()
            }
            Text(
                title,
                color = p.text,
                style = T.bodyB.copy(fontWeight = FontWeight(700))
            )
        }
    }
}
