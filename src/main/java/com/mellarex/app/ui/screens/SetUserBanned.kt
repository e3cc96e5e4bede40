/*
 * Sets or clears the user's banned flag through the admin update API.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.User

suspend fun setUserBanned(user: User, on: Boolean) {
    Api.adminUpdateUser(user.id, "banned" to on)
}
