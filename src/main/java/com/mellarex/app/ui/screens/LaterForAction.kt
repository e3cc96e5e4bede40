/*
 * Callback that stores this chat id in laterFor, replacing any id held there.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

internal class LaterForAction(private val laterFor: MutableState<String?>, private val id: String) : () -> Unit {
    override fun invoke() {
        laterFor.value = id
    }
}
