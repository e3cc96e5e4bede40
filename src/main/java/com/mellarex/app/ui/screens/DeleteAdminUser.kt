/*
 * Asks the API to delete the user; on success it toasts and calls onClose, otherwise it toasts the
 * error message.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

suspend fun deleteAdminUser(user: User, onClose: () -> Unit) {
    runCatching { Api.adminDeleteUser(user.id) }
        .onSuccess {
            Repo.toast("Account deleted")
            onClose()
        }
        .onFailure { Repo.toast(it.message ?: "Couldn’t delete.") }
}
