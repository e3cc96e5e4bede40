/*
 * Long-press handler that ChatListRowContent gives each list row; it writes the row's id into
 * menu.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenChatMenuPinned(private val menu: MutableState<String?>, private val id: String) : () -> Unit {
    override fun invoke() {
        menu.value = id
    }
}
