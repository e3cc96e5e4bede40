/*
 * Deletes a group through the admin API, using a coroutine scope supplied by the caller.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

import kotlinx.coroutines.CoroutineScope

class AdminGroupDeleteGroupAction(private val g: AdminGroupRow, private val onClose: () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // onClose runs only on success; a failure is toasted with its message or a fallback text.
        scope.runCatching { Api.adminDeleteGroup(g.id) }
            .onSuccess { Repo.toast("Group deleted"); onClose() }
            .onFailure { Repo.toast(it.message ?: "Couldn’t delete.") }
    }
}
