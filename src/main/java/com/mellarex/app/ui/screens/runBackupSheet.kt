package com.mellarex.app.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.Repo

/** Runs the backup or restore chosen by [mode] inside [BackupSheet], toasts the result,
 *  and closes the sheet on success. */
private suspend fun runBackupSheet(mode: String, uri: Uri, onDismiss: () -> Unit, pw: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        // Any mode other than "make" restores; n is the message count used in the toast.
        val n = if (mode == "make") Repo.backup(pw.value, uri) else Repo.restore(pw.value, uri)
        Repo.toast(if (mode == "make") "Backup saved: $n messages" else "Restored $n messages")
        onDismiss()
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    } finally {
        // Runs on success and failure alike, so busy never stays set.
        busy.value = false
    }
}
