package com.mellarex.app.data

import kotlinx.coroutines.flow.update

// Removes the current user from the group, drops the group and its chat locally, then calls onDone.
// A 401 logs out, any other failure is toasted.
suspend fun leaveGroupGuard(id: String, onDone: () -> Unit) {
    try {
        Api.removeMember(id, Repo.myId)
        // Local removal and onDone run only after the server call succeeds; failures leave both
        // unchanged.
        Repo.groups.update { it - id }
        Repo.chats.update { it - id }
        onDone()
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    }
}
