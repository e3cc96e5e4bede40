/*
 * Fetches one user and, only on success, merges it into users and presence; failures are ignored.
 */
package com.mellarex.app.data

import kotlinx.coroutines.flow.update

suspend fun refreshUser(id: String) {
    runCatching { Api.user(id) }.onSuccess { d ->
        Repo.users.update { it + (d.id to d) }
        Repo.presence.update { it + (d.id to Presence(d.online, d.lastSeen)) }
    }
}
