/*
 * Deletes one message through the admin API; the toast shows only if that call returns without
 * throwing.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo

class AdminGroupDeleteMessageAction(private val m: Message) : suspend () -> Unit {
    override suspend fun invoke() {
        Api.adminDeleteMessage(m.id); Repo.toast("Message deleted")
    }
}
