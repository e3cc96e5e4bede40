package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

/** Runs the delete-account request, wipes local data on success, and logs out. */
private suspend fun runDeleteAccountSheet(onDismiss: () -> Unit, pw: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        Api.deleteAccount(pw.value)
        // Local data is wiped only after the server call returns; a thrown error skips wiping and
        // logout.
        Repo.local.wipe()
        onDismiss()
        Repo.logout()
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Couldn\u2019t delete.")
    } finally {
        busy.value = false
    }
}
