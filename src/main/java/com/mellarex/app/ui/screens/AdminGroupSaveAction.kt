package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

class AdminGroupSaveAction(
    private val g: AdminGroupRow,
    private val nameState: MutableState<Any?>,
    private val aboutState: MutableState<Any?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Name and about are sent together on every save, as raw state values that may be null.
        Api.adminUpdateGroup(
            g.id,
            "name" to nameState.value,
            "about" to aboutState.value
        )
        Repo.toast("Saved")
    }
}
