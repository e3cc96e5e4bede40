package com.mellarex.app.ui

/** Pause the player. */
suspend fun pausePlayer() {
    // Declared suspend, so callers must run it from a coroutine.
    MusicPlayer.pause()
}
