package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

private suspend fun setGroupAdmin(id: String, user: User, isAdm: Boolean) {
    // isAdm is the current state; sending its inverse toggles the admin role.
    runCatching { Repo.applyGroup(Api.setAdmin(id, user.id, !isAdm)) }
        .onFailure { Repo.toast(it.message ?: "") }
}
