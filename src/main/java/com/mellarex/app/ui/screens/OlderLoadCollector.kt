package com.mellarex.app.ui.screens

import androidx.compose.runtime.State
import com.mellarex.app.data.Repo
import kotlinx.coroutines.flow.FlowCollector

// Near the end of the loaded rows, ask the repo for older messages unless it reported
// there are no more for this chat.
internal class OlderLoadCollector(
    private val chat: String,
    private val rowsNow: State<List<ChatEntry>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val n = rowsNow.value.size
        // With 30 rows, index 24 or later loads more; a missing entry in more counts as more; 20
        // rows or fewer never load.
        if (value >= n - 6 && Repo.more.value[chat] != false && n > 20) Repo.loadOlder(chat)
    }
}
