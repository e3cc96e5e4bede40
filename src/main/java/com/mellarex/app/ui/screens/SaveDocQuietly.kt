package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableIntState

import com.mellarex.app.data.Api

/** Fire-and-forget save used when leaving the editor; failures are ignored. */
internal suspend fun saveDocQuietly(id: String, t: String, rev: MutableIntState) {
    // runCatching drops every failure, including cancellation, so nothing reaches the caller.
    runCatching { Api.saveDoc(id, t, rev.intValue) }
}
