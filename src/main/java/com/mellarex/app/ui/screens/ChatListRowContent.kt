package com.mellarex.app.ui.screens

import androidx.compose.runtime.Composable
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
        // A chat missing from the map draws nothing for this row.
        val row = chats.value[id] ?: return

        val isPinned = pinned.contains(id)
        // Only the last row has no divider; with 5 rows, index 4 has none.
        val showDivider = index < rows.value.size - 1
        // Keyed on id, so the handler is rebuilt only when this row's chat changes.
        val onMark = remember(id) { OpenChatMenuPinned(menu, id) }
        ChatListRow(id = id, row = row, pinned = isPinned, divider = showDivider, onMark = onMark)
    }
}
