package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

private suspend fun setGroupPrivate(id: String, on: Boolean) {
    // Local state changes only after the server returns the updated group.
    runCatching { Repo.applyGroup(Api.updateGroup(id, "private" to on)) }
        .onFailure { Repo.toast(it.message ?: "") }
}
