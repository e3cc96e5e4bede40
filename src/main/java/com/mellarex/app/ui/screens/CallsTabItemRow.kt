package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.mellarex.app.data.CallLog
import com.mellarex.app.data.User

/**
 * Draws the call log at an index. Reading usersState.value here makes the row recompose when the
 * user map changes.
 */
internal class CallsTabItemRow(
    private val items: List<CallLog>,
    private val usersState: State<Map<String, User>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val l = items[index]
        // Look up the other party of the call; fall back to the peer stored in the log.
        val u = usersState.value[if (l.outgoing) l.to else l.from]
        CallRow(l, u ?: l.peer)
    }
}
