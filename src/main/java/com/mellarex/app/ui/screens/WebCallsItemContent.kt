package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.mellarex.app.data.CallLog
import com.mellarex.app.data.User

class WebCallsItemContent(
    private val items: List<CallLog>,
    private val users: State<Map<String, User>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        // Prefer the synced user for the other party's number; fall back
        // to the peer stored in the call log.
        val key = if (c.outgoing) c.to else c.from
        // Reading users.value inside composition recomposes this row when the map changes; a
        // missing number falls back to peer.
        WebCallRow(c, users.value[key] ?: c.peer)
    }
}
