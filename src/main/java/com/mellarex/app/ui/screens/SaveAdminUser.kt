/*
 * Sends the current name, username and bio values for the user to the admin update API, then
 * toasts.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

suspend fun saveAdminUser(
    user: User,
    name: MutableState<String>,
    username: MutableState<String>,
    bio: MutableState<String>,
) {
    Api.adminUpdateUser(
        user.id,
        "name" to name.value,
        "username" to username.value,
        "bio" to bio.value,
    )
    // Runs only when the update returns without throwing.
    Repo.toast("Saved")
}
