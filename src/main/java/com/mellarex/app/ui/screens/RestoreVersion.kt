package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.mellarex.app.data.Api
import com.mellarex.app.data.DocVersion
import com.mellarex.app.data.Repo

/** Restores one saved version into the live editor and takes over the
 *  document's revision when the server returns one. */
internal suspend fun restoreVersion(id: String, v: DocVersion,
        field: MutableState<TextFieldValue>, saved: MutableState<String>,
        rev: MutableIntState) {
    // Any exception from the restore call is caught and shown as a toast, so it never reaches the
    // caller.
    runCatching { Api.restoreDoc(id, v.n) }.onSuccess { md ->
        field.value = TextFieldValue(md.text, TextRange(md.text.length))
        // The restored text also becomes the saved baseline, so leaving the editor doesn't save it
        // again as an edit.
        saved.value = md.text
        // Keeps the local revision when the response has no shared part.
        rev.intValue = md.shared?.rev ?: rev.intValue
        Repo.toast("Version ${v.n} restored")
    }.onFailure { Repo.toast(it.message ?: "Couldn’t restore.") }
}
