/*
 * Callback object that opens the chat for the wrapped user's id when invoked.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.User
import com.mellarex.app.ui.Nav

class OpenChatAction(
    private val u: User
) : () -> Unit {
    override fun invoke() {
        Nav.openChat(u.id)
    }
}
