package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route

// Joining hands back the group's view; applyGroup seeds the cache from it, then straight into the chat.
private suspend fun joinGroup(code: String, busy: MutableState<Boolean>) {
    runCatching { Api.join(code) }
        .onSuccess { view ->
            Repo.applyGroup(view)
            // The cache is seeded first so the chat opens with the group present.
            Nav.replace(Route.Chat(view.group.id))
        }
        .onFailure { Repo.toast(it.message ?: "") }
    // Cleared after success and failure alike.
    busy.value = false
}
