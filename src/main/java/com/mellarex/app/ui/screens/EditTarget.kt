package com.mellarex.app.ui.screens

import com.mellarex.app.data.Message
import com.mellarex.app.data.Picked

/** What the editor is opened for: a chat, optionally replying to a message, or a story. */
data class EditTarget(
    val chat: String?,
    val reply: Message? = null,
    val story: Boolean = false,
    val onDone: ((Picked, Double, Double) -> Unit)? = null
)
