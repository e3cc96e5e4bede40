/*
 * Makes the given message the reply target and sets editing to null, discarding whatever message
 * was being edited.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Message

internal class ReplyOpener(
    private val reply: MutableState<Message?>,
    private val editing: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        reply.value = message
        editing.value = null
    }
}
