package com.mellarex.app.data

import kotlinx.coroutines.flow.update

/** Refresh the stories; the people that come with them are added to the known users. */
suspend fun loadStories() {
    // On failure both stories and users stay as they were.
    runCatching { Api.stories() }.onSuccess { r ->
        Repo.stories.value = r
        Repo.users.update { it + r.people }
    }
}
