package com.mellarex.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Overlay

private class AttachEditAction(
    private val old: Attached,
    private val chat: String,
    private val tray: SnapshotStateList<Attached>,
) : () -> Unit {
    override fun invoke() {
        // This edits the local picked file when there is one, and otherwise the original uri.
        Nav.overlay.value = Overlay.Edit(
            old.picked?.let { android.net.Uri.fromFile(it.file) } ?: old.uri,
            EditTarget(chat) { pk, d, ur ->
                val at = tray.indexOf(old)
                val new = Attached(android.net.Uri.fromFile(pk.file), pk, d, ur)
                if (at >= 0) tray[at] = new else tray.add(new)
            })
    }
}
