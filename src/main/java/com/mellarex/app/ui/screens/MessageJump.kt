package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Scroll to the message and flash it. If it is not in the loaded history yet, say so.
internal class MessageJump(
    private val rows: List<ChatEntry>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val who: String?,
    private val flash: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        val k = indexOfMessage(rows, id)
        // A negative index means the id is not among the loaded rows.
        if (k < 0) Repo.toast("That message is further back. Scroll up to load it.")
        else scope.launch {
            // When who is set, one extra item sits ahead of the rows, so row 3 is item 4.
            listState.animateScrollToItem((if (who != null) 1 else 0) + k)
            flash.value = id
            delay(1400)
            // Clear only if no later jump replaced the flash during the 1.4 second wait.
            if (flash.value == id) flash.value = null
        }
    }
}

/** The row holding message [id], or -1 when it isn't loaded. */
internal fun indexOfMessage(rows: List<ChatEntry>, id: String): Int = rows.indexOfFirst {
    when (it) { is ChatEntry.Msg -> it.m.id == id; is ChatEntry.Album -> it.ms.any { m -> m.id == id }; else -> false }
}
