/*
 * Signs the user out through the API, then toasts if no exception was thrown.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

suspend fun signOutEverywhere(user: User) {
    Api.adminSignOut(user.id)
    Repo.toast("Signed out everywhere")
}
