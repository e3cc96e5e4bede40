package com.mellarex.app.data

import kotlinx.coroutines.delay

// Calls Repo.tick every five seconds, forever.
suspend fun tickLoop() {
    while (true) {
        // The delay comes first, so the first tick runs five seconds in.
        delay(5_000)
        Repo.tick()
    }
}
