package com.mellarex.app.call

import com.mellarex.app.data.Repo
import kotlinx.coroutines.delay

internal suspend fun Calls.clearCallAfterDelay() {
    // Keeps the final call state for 1.6 seconds before clearing it and reloading calls.
    delay(1600)
    state.value = null
    Repo.loadCalls()
}
