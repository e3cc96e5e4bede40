package com.mellarex.app.data

// Ends the secret chat with the peer of this chat. A 401 logs out, any other failure is toasted.
suspend fun endSecretGuard(chat: String) {
    try {
        val s = Repo.peerOf(chat)
        Api.endSecret(s)
        // Local state is cleared only after Api.endSecret returns; any thrown error leaves it
        // untouched.
        Repo.secretGone(Repo.peerOf(chat))
    } catch (e: ApiError) {
        if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.")
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    }
}
