/*
 * Fetches the chat list from the server and rebuilds the cached chats, users, groups and presence
 * from it. Direct chats are keyed by peer id, secret chats by "s~" plus peer id, and group chats
 * by group id. Group changes made locally during the request override the server's list, and a
 * cached last message that is newer than the incoming one is kept. Once all state is written, it
 * marks chats loaded, persists the index, starts watching people and decrypts encrypted last
 * messages. A 401 logs out, other errors show a toast, and cancellation is rethrown.
 */
package com.mellarex.app.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

suspend fun refreshChatsGuard() {
    try {
        // Snapshot taken before the request so it can be compared with the groups present once the
        // response arrives.
        val had = Repo.groups.value
        val rows = Api.chats()
        val map = LinkedHashMap<String, ChatRow>()
        val users = HashMap<String, User>()
        val groups = HashMap<String, Group>()
        for (row in rows) {
            val peer = row.peer
            if (peer != null) {
                map[if (row.secret) "s~${peer.id}" else peer.id] = row
                users[peer.id] = peer
            }
            val group = row.group
            if (group != null) {
                map[group.id] = row
                groups[group.id] = group
            }
        }
        // Groups made, left or deleted here while the list was on its way stay as they are now.
        val now = Repo.groups.value
        // Symmetric difference, e.g. had {a,b} and now {b,c} gives {a,c}: a is dropped, and c is
        // re-added from current state.
        for (id in (had.keys - now.keys) + (now.keys - had.keys)) {
            map.remove(id); groups.remove(id)
            now[id]?.let { groups[id] = it; map[id] = Repo.chats.value[id] ?: ChatRow(group = it) }
        }
        // Keep cached non-group chats without a message that the server didn't list this round.
        for ((id, prior) in Repo.chats.value) {
            if (!map.containsKey(id) && prior.group == null && prior.last == null) map[id] = prior
        }
        Repo.chats.update { cur ->
            val merged = LinkedHashMap<String, ChatRow>()
            for ((id, incoming) in map) {
                var row = incoming
                val prior = cur[id]
                // Keeps a newer cached message and its unread count so an older response can't
                // roll them back.
                if (prior?.last != null && ts(prior.last.createdAt) > ts(row.last?.createdAt)) {
                    row = row.copy(last = prior.last, unread = prior.unread)
                }
                // The chat open on screen counts as read.
                if (id == Repo.openChat && Repo.foreground) {
                    row = row.copy(unread = 0)
                }
                merged[id] = row
            }
            LinkedHashMap(merged)
        }
        Repo.users.update { it + users }
        Repo.groups.update { groups }
        Repo.presence.update { cur ->
            val mapped = users.mapValuesTo(LinkedHashMap()) { Presence(it.value.online, it.value.lastSeen) }
            cur + mapped
        }
        Repo.chatsLoaded.value = true
        Repo.persistIndex()
        Repo.watchPeople()
        for (row in rows.mapNotNull { it.last }.filter { it.enc != null }) Repo.decrypt(row)
    } catch (err: ApiError) {
        if (err.status == 401) Repo.logout() else Repo.toast(err.message ?: "Something went wrong.")
    } catch (err: Exception) {
        if (err is CancellationException) throw err
        Repo.toast(err.message ?: "Something went wrong.")
    }
}
