/*
 * Provides the cleanup half of a DisposableEffect, stopping playback on disposal.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.mellarex.app.data.Repo
import com.mellarex.app.ui.MusicPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stop music playback when [StoryMusicBar] leaves the composition.
 */
private class StoryMusicBarDisposable : DisposableEffectResult {
    override fun dispose() {
        // dispose cannot suspend, so the stop call is launched on the main dispatcher.
        Repo.scope.launch(Dispatchers.Main) { MusicPlayer.stop() }
    }
}
