package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

// Hand the group to someone else, then apply the returned group view.
private suspend fun transferOwner(groupId: String, user: User) {
    // Both the apply and the toast sit inside runCatching, so either failing shows the error.
    runCatching { Repo.applyGroup(Api.transferOwner(groupId, user.id)); Repo.toast("${user.name} is now the owner") }
        .onFailure { Repo.toast(it.message ?: "") }
}
