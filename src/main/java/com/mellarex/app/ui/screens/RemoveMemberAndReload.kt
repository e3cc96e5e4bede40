package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

// Drop a member, then reload the group so the list on screen is current.
private suspend fun removeMemberAndReload(groupId: String, user: User) {
    // The group is fetched only after removal succeeds; the fetched view feeds onSuccess.
    runCatching { Api.removeMember(groupId, user.id); Api.group(groupId) }
        .onSuccess { Repo.applyGroup(it) }
        .onFailure { Repo.toast(it.message ?: "") }
}
