/*
 * Opens a secret chat with a peer after checking that both the user's own key and the peer's
 * public key exist, and starts the chat on the server when it has no last message.
 */
package com.mellarex.app.data

import com.mellarex.app.ui.Nav

internal class StartSecretGuard(
    private val peer: String,
) {
    suspend operator fun invoke() {
        try {
            if (!Repo.e2ee.hasKey(Repo.myId)) { Repo.toast("Your encryption key isn’t ready yet. Try again in a moment."); return }
            // The cached user is used first; a failed fetch gives null, which the blank-key check
            // below handles.
            val u = Repo.users.value[peer] ?: runCatching { Api.user(peer) }.getOrNull()
            val pk = u?.pubKey
            if (pk.isNullOrBlank()) {
                Repo.toast("${u?.name?.substringBefore(' ') ?: "This person"} needs to open Veep once before a secret chat can start."); return
            }
            // The key is remembered only when keyChanged reports no change; a changed key is left
            // as stored.
            if (u != null && !Repo.e2ee.keyChanged(Repo.myId, peer, u.pubKey)) Repo.e2ee.rememberKey(Repo.myId, peer, u.pubKey)
            val key = Repo.secretOf(peer)
            if (Repo.chats.value[key]?.last == null) runCatching { Api.startSecret(peer) }.onSuccess { Repo.onMessage(it) }
            Nav.openChat(key)
        } catch (e: ApiError) { if (e.status == 401) Repo.logout() else Repo.toast(e.message ?: "Something went wrong.") } catch (e: Exception) { Repo.toast(e.message ?: "Something went wrong.") }
    }
}
