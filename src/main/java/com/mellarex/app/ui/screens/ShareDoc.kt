package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.SharedDoc
import com.mellarex.app.data.ts

/** Shares the message with the sheet's settings, dismisses on success and
 *  clears the busy flag when the call settles. */
internal suspend fun shareDoc(doc: SharedDoc?, until: MutableIntState, msg: Message,
        chosen: SnapshotStateList<String>, title: MutableState<String>,
        who: MutableState<String>, notify: MutableState<Boolean>,
        onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // -1 keeps the current expiry, as seconds from now but at least one minute.
    val secs = if (until.intValue == -1)
        ((ts(doc?.until) - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(60)
        else until.intValue
    runCatching {
        // toList copies the chosen list when the call is made. The title is trimmed, but who is
        // sent as typed.
        Api.share(msg.id, title.value.trim(), who.value, chosen.toList(), secs, notify.value)
    }.onSuccess { onDismiss() }.onFailure { Repo.toast(it.message ?: "Couldn’t save.") }
    // This runs after success or failure, because runCatching doesn't rethrow. On success
    // onDismiss has already run.
    busy.value = false
}
