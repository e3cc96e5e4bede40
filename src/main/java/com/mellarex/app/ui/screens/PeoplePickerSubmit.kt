package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mellarex.app.data.Repo

private suspend fun submitPicked(
    onDone: suspend (String, List<String>) -> Unit,
    picked: SnapshotStateList<String>,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // The name is trimmed and the picks are copied, so later list edits don't reach onDone.
        onDone(name.value.trim(), picked.toList())
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    } finally {
        // Runs on success and failure alike, so busy is always cleared.
        busy.value = false
    }
}
