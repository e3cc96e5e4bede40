package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

class AdminGroupSaveAction(
    private val g: AdminGroupRow,
    private val nameState: MutableState<String>,
    private val aboutState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Name and about are sent together on every save, as the fields hold them.
        Api.adminUpdateGroup(
            g.id,
            "name" to nameState.value,
            "about" to aboutState.value
        )
        Repo.toast("Saved")
    }
}
