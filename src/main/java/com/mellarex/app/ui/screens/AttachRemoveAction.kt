package com.mellarex.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

private class AttachRemoveAction(
    private val tray: SnapshotStateList<Attached>,
    private val old: Attached,
) : () -> Unit {
    /**
     * This removes the first entry equal to old and does nothing if none is there.
     */
    override fun invoke() { tray.remove(old) }
}
