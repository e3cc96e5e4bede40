/*
 * Transfers group ownership to a member through the admin API, then toasts their name unless the
 * call throws.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminMember
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

class AdminGroupSetOwnerAction(private val g: AdminGroupRow, private val m: AdminMember) : suspend () -> Unit {
    override suspend fun invoke() {
        Api.adminSetOwner(g.id, m.id); Repo.toast("${m.name} now owns the group")
    }
}
