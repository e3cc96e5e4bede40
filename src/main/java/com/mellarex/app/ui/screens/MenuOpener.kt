/*
 * Sets menuFor to the given message; this call only overwrites the state and never sets it to
 * null.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Message

internal class MenuOpener(
    private val menuFor: MutableState<Message?>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        menuFor.value = message
    }
}
