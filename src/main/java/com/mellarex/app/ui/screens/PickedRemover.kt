/*
 * Callback that removes the first matching id from an observable picked list, doing nothing if
 * absent.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

private class PickedRemover(
    private val picked: SnapshotStateList<String>,
    private val id: String
) : () -> Unit {
    override fun invoke() { picked.remove(id) }
}
