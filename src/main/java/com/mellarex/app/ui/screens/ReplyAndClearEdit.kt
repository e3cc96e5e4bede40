/*
 * Sets reply to the message and clears editing, so after each call reply holds that message and
 * editing is null.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Message

internal class ReplyAndClearEdit(
    private val reply: MutableState<Message?>,
    private val editing: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        reply.value = message
        editing.value = null
    }
}
