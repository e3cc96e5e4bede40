package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.mellarex.app.data.Api
import com.mellarex.app.data.Repo

private suspend fun makeNewInviteLink(groupId: String, code: MutableState<String?>) {
    // code changes only on success; on failure the link on screen stays.
    runCatching { Api.invite(groupId, true).code }
        .onSuccess { code.value = it; Repo.toast("New link made. The old one no longer works.") }
        .onFailure { Repo.toast(it.message ?: "Couldn’t make a new link.") }
}
