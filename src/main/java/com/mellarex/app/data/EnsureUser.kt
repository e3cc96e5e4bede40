package com.mellarex.app.data

import kotlinx.coroutines.flow.update

// Fetches the user and stores it in Repo.users; failures are ignored.
suspend fun ensureUser(id: String) {
    // The entry is keyed by the returned u.id, replacing any existing one.
    runCatching { Api.user(id) }.onSuccess { u -> Repo.users.update { it + (u.id to u) } }
}
