package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

private suspend fun updateGroupAvatar(id: String, avatar: String?) {
    // Unlike its siblings, a failure propagates to the caller and skips the toast.
    Repo.applyGroup(Api.updateGroup(id, "avatar" to avatar))
    Repo.toast("Group photo updated")
}
