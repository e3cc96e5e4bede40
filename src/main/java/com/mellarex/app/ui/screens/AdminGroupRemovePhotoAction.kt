/*
 * Removes a group's photo by sending removePhoto set to true through the admin group update call.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.Api

class AdminGroupRemovePhotoAction(private val g: AdminGroupRow) : suspend () -> Unit {
    override suspend fun invoke() {
        Api.adminUpdateGroup(g.id, "removePhoto" to true)
    }
}
