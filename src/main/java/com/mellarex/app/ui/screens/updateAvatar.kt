package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

/** Sends a new avatar to the server, stores the returned profile and toasts confirmation. */
private suspend fun updateAvatar(avatar: String?) {
    // Failures are not caught here, so callers must handle exceptions.
    val u = Api.updateMe("avatar" to avatar)
    Repo.setMe(u)
    Repo.toast("Profile photo updated")
}
