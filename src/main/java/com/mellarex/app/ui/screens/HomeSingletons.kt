/*
 * Holds a home-screen list item as one shared lambda instance.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav

/**
 * The chat to open is read from Repo.myId when the chip is tapped, not when the lambda is created.
 */
internal object HomeSingletons {
    // Chip that opens the chat with oneself.
    internal val homeChatLambda: @Composable LazyItemScope.() -> Unit = {
        Chip("My Notes", false, onClick = { Nav.openChat(Repo.myId) }, icon = Ic.note)
    }
}
