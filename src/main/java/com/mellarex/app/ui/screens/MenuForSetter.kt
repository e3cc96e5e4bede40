/*
 * Points the menuFor state at the given message; a later call replaces the earlier message.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Message

internal class MenuForSetter(
    private val menuFor: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        menuFor.value = message
    }
}
