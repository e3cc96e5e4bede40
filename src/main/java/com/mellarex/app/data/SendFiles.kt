/*
 * Sends each URI as a separate message; URIs that Media.pick can't resolve are skipped, and only
 * the first message actually sent carries the caption and reply.
 */
package com.mellarex.app.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendFiles(uris: List<Uri>, chat: String, caption: String, reply: Message?) {
    var first = true
    for (u in uris) {
        val picked = withContext(Dispatchers.IO) { Media.pick(Repo.app, u) } ?: continue
        Repo.sendPicked(chat, picked, if (first) caption else "", if (first) reply else null)
        first = false
    }
}
