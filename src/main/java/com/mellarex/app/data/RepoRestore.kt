/*
 * Reads a backup from a content Uri, opens it with the password, groups its messages by chat and
 * merges them into the repository, returning how many messages the backup held.
 */
package com.mellarex.app.data

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun restoreBackup(input: Uri, password: String): Int {
    val bytes = Repo.app.contentResolver.openInputStream(input)!!.use { it.readBytes() }
    val backup = Repo.local.openBackup(bytes, password)
    // A backup can only be restored into the account it came from.
    if (backup.user.isNotEmpty() && backup.user != Repo.myId)
        throw IllegalArgumentException("This backup belongs to another account (@${backup.username}).")
    val byChat = LinkedHashMap<String, MutableList<Message>>()
    for (m in backup.msgs) {
        byChat.getOrPut(Repo.chatOf(m)) { mutableListOf() }.add(m)
    }
    // State is updated on the main thread.
    withContext(Dispatchers.Main) {
        // With map addition the right side wins, so users already cached keep their current data
        // over the backup's.
        Repo.users.update { backup.users + it }
        for ((chat, list) in byChat) Repo.merge(chat, list)
    }
    return backup.msgs.size
}
