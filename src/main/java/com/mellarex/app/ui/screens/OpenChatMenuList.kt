/*
 * Callback that writes its chat id into the shared menu state, with the same effect as
 * OpenChatMenu.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenChatMenuList(private val menu: MutableState<String?>, private val id: String) : () -> Unit {
    override fun invoke() {
        menu.value = id
    }
}
