/*
 * Callback that passes its chat id to Repo.markRead each time it is invoked.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.Repo

internal class MarkReadAction(private val id: String) : () -> Unit {
    override fun invoke() {
        Repo.markRead(id)
    }
}
