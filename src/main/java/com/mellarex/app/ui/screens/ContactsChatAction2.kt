/*
 * When invoked, opens the chat for the captured user by passing the user's id to Nav.openChat.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.User
import com.mellarex.app.ui.Nav

internal class ContactsChatAction2(private val u: User) : () -> Unit {
    override fun invoke() {
        Nav.openChat(u.id)
    }
}
