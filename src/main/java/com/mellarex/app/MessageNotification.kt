package com.mellarex.app

import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

/** Post a notification for an incoming message.
    Title = group name (or sender for a DM); body = the message preview. */
fun showMessage(chat: String, group: Group?, sender: User?, message: Message) {
    val title = group?.name ?: sender?.name ?: "Veep"
    val who = sender?.name ?: ""
    val body = Repo.preview(message)
    // The last flag is true only for group chats, and a missing sender passes a null avatar.
    Notifier.show(chat, title, who, body, sender?.avatar, group != null)
}
