/*
 * Sends shared content to one chat on invoke: files plus text when URIs exist, else text alone;
 * then calls done and opens that chat.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.MainActivity
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Nav

internal class ShareSendAction(
    private val shared: MainActivity.Shared,
    private val id: String,
    private val done: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Forward to this chat.
        if (shared.uris.isNotEmpty()) Repo.sendFiles(id, shared.uris, shared.text) else Repo.sendText(id, shared.text)
        // Notify completion, then open the chat.
        done()
        Nav.openChat(id)
    }
}
