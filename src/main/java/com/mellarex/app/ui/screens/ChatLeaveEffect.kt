/*
 * Makes Repo leave the chat when the owning disposable effect is disposed.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.mellarex.app.data.Repo

internal class ChatLeaveEffect(private val chat: String) : DisposableEffectResult {
    override fun dispose() { Repo.leaveChat(chat) }
}
