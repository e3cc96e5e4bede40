/*
 * Holds fixed composable lambdas for the contacts and calls screens: page titles with action
 * buttons, section labels, an empty-state message and a loading spinner. The item-scoped lambdas
 * fit lazy list item slots. The two private button lambdas serve as trailing content for the page
 * titles. None capture outside state, so one shared instance of each serves every use.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Spinner

/** Non-capturing composable lambdas shared by the web tab screens. */
object `ComposableSingletons$WebTabsKt` {
    /**
     * Pushes the new-group route and serves as the Contacts title's trailing button.
     */
    private val `lambda$-762987315`: @Composable () -> Unit = {
        IconBtn(
            icon = Ic.group,
            onClick = { Nav.push(Route.NewGroup) },
            size = 46.dp,
            contentDescription = "New group",
        )
    }

    internal val `lambda$1828633784`: @Composable () -> Unit = {
    }

    /**
     * Opens the contacts list and explains by toast that a call starts from the phone button in a
     * chat.
     */
    private val `lambda$-2070125759`: @Composable () -> Unit = {
        IconBtn(
            icon = Ic.plus,
            onClick = {
                Nav.contacts()
                Repo.toast("Pick someone, then tap the phone in your chat.")
            },
            size = 46.dp,
            contentDescription = "New call",
        )
    }

    internal val `lambda$986679601`: @Composable LazyItemScope.() -> Unit = {
        PageTitle(
            "Contacts",
            trailing = `lambda$-762987315`,
        )
    }

    internal val `lambda$1950921676`: @Composable LazyItemScope.() -> Unit = {
        Label("Results")
    }

    internal val `lambda$1881675376`: @Composable LazyItemScope.() -> Unit = {
        Label("Online now")
    }

    /**
     * Shown as the list item when there are no contacts.
     */
    internal val `lambda$-1817350617`: @Composable LazyItemScope.() -> Unit = {
        Empty(
            Ic.contacts,
            "No contacts yet",
            "Find friends by name or @username above.",
        )
    }

    internal val `lambda$298357085`: @Composable LazyItemScope.() -> Unit = {
        PageTitle(
            "Calls",
            trailing = `lambda$-2070125759`,
        )
    }

    /**
     * Fills the row width and pads 40 dp on every side, so the spinner sits centered in a tall
     * row.
     */
    internal val `lambda$-1165368158`: @Composable LazyItemScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            Spinner()
        }
    }
}
