package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.User

// Sends only the `verified` flag in the admin user update.
internal suspend fun setUserVerified(user: User, on: Boolean) {
    // Errors from the call reach the caller, since nothing is caught here.
    Api.adminUpdateUser(user.id, "verified" to on)
}
