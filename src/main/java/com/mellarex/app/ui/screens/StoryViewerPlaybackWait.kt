package com.mellarex.app.ui.screens

import com.mellarex.app.ui.MusicPlayer
import kotlinx.coroutines.flow.first

/** Wait until the track is playing or has failed. */
internal suspend fun storyViewerAwaitPlayback(): MusicPlayer.State =
    MusicPlayer.state.first { it.playing || it.failed }
