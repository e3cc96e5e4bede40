package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.AdminGroupRow

private class OpenGroupAction(
    private val row: AdminGroupRow,
    private val openGroup: MutableState<String?>,
) : () -> Unit {
    /**
     * Writing the row id opens that group for anything reading openGroup.
     */
    override operator fun invoke() { openGroup.value = row.id }
}
