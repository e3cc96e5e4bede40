package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

private suspend fun saveGroupSheet(
    id: String,
    name: MutableState<String>,
    about: MutableState<String>,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>
) {
    runCatching {
        // Name and about are trimmed before sending.
        Repo.applyGroup(Api.updateGroup(id, "name" to name.value.trim(), "about" to about.value.trim()))
    }.onSuccess {
        Repo.toast("Saved"); onDismiss()
    }.onFailure { Repo.toast(it.message ?: "Couldn\u2019t save. Try again.") }
    busy.value = false
}
