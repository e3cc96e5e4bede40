/*
 * Writes the message into the forward state; composables that read that state recompose after the
 * change.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Message

internal class ForwardSetter(
    private val forward: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        forward.value = message
    }
}
