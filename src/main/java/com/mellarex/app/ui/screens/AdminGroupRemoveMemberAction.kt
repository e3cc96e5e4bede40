/*
 * Removes a member from a group through the admin API; the "Removed" toast follows only if that
 * call does not throw.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.AdminMember
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

class AdminGroupRemoveMemberAction(private val g: AdminGroupRow, private val m: AdminMember) : suspend () -> Unit {
    override suspend fun invoke() {
        Api.adminRemoveMember(g.id, m.id); Repo.toast("Removed")
    }
}
