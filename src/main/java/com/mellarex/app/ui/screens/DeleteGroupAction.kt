package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav

internal suspend fun deleteGroupAction(id: String) {
    // On success, removes this id from groups and chats, then goes home.
    runCatching { Api.deleteGroup(id) }
        .onSuccess { Repo.groups.value = Repo.groups.value - id; Repo.chats.value = Repo.chats.value - id; Nav.home() }
        .onFailure { Repo.toast(it.message ?: "") }
}
