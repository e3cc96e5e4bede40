package com.mellarex.app.data

import kotlinx.coroutines.flow.update

// Loads the call log and adds any call peers not yet known to Repo.users.
// Failures are ignored, but callsLoaded is set either way.
suspend fun loadCalls() {
    val res = runCatching { Api.calls() }
    // Set before the check so a failed fetch still marks loading done.
    Repo.callsLoaded.value = true
    if (res.isSuccess) {
        val calls = res.getOrThrow()
        Repo.callLog.value = calls                              // raw log — no dedupe
        // Known ids keep their entries; only new peers are added.
        Repo.users.update { u ->
            u + calls.mapNotNull { it.peer }.filter { it.id !in u }
                .associateBy { it.id }
        }
    }
}
