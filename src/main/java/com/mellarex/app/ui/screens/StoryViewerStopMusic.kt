/*
 * Suspends while the shared music player stops playback.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.ui.MusicPlayer

/** Stop music playback. */
internal suspend fun storyViewerStopMusic() {
    MusicPlayer.stop()
}
