/*
 * Draws one row of a lazy message list as a card showing the sender name and short time, the
 * message text or a deleted placeholder, and a delete button. MessageItem holds the message list,
 * palette, coroutine scope, id, member map and info state, and the list calls it with each row's
 * index. A press on the delete button runs a DeleteMessageAction built from the row's message and
 * the same scope, id and infoState.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mellarex.app.data.AdminMember
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T

import kotlinx.coroutines.CoroutineScope

private class MessageItem(
    private val messages: List<Message>,
    private val palette: Palette,
    private val scope: CoroutineScope,
    private val id: String,
    private val names: Map<String, AdminMember>,
    private val infoState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope2: LazyItemScope, index: Int) {
        // The index must be a valid position in messages, or the lookup throws
        // IndexOutOfBoundsException.
        val m = messages[index]
        // Card with the sender, time and message text on the left and a
        // delete button on the right.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(palette.card)
                .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                // The sender is looked up by m.from in names, so a sender missing from the map is
                // shown as "Someone".
                val who = names[m.from]?.name ?: "Someone"
                Text(
                    who + " · " + shortTime(ts(m.createdAt)),
                    color = palette.muted, style = T.tiny,
                )
                // Deleted messages show a muted placeholder; other messages show Repo.preview
                // text, cut to three lines with an ellipsis.
                Text(
                    if (m.deleted) "Deleted message" else Repo.preview(m),
                    color = if (m.deleted) palette.muted else palette.text,
                    maxLines = 3, overflow = TextOverflow.Ellipsis, style = T.body,
                )
            }
            // Deleted and system messages get no delete button, so the weighted text column fills
            // the whole row.
            if (!m.deleted && m.kind != "system") {
                // Keyed on scope, id and m, so the action is rebuilt only when one of these
                // changes.
                val del = remember(scope, id, m) { DeleteMessageAction(m, scope, id, infoState) }
                IconBtn(
                    Ic.trash, del, size = 36.dp, tint = palette.danger,
                    bg = Color.Transparent, contentDescription = "Delete message",
                )
            }
        }
    }
}
