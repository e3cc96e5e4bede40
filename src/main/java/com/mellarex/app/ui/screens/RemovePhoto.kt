/*
 * Asks the admin update API to clear the user's photo through a removePhoto flag.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.User

suspend fun removePhoto(user: User) {
    Api.adminUpdateUser(user.id, "removePhoto" to true)
}
