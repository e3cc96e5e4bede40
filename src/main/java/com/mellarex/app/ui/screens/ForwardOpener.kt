/*
 * Sets the shared forward state to the given message, replacing any message already chosen.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Message

internal class ForwardOpener(
    private val forward: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        forward.value = message
    }
}
