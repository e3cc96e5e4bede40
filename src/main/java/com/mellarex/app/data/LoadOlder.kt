package com.mellarex.app.data

import kotlinx.coroutines.flow.update

/** Load a page of messages older than the first non-pending one and merge them into that chat.
 *  A page of 60 or more means there may be more to load. */
suspend fun loadOlder(chat: String) {
    // A chat with no entry yet still loads; only false stops it.
    if (Repo.more.value[chat] == false) return
    // Without a non-pending message there is no anchor, so nothing loads.
    val oldest = Repo.msgs.value[chat]?.firstOrNull { !it.pending }?.createdAt ?: return
    runCatching { Api.messages(chat, oldest) }.onSuccess { old ->
        Repo.more.update { it + (chat to (old.size >= 60)) }
        Repo.merge(chat, old)
    }
}
