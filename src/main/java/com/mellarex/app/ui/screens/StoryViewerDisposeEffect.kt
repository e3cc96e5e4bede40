package com.mellarex.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.mellarex.app.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs the story viewer's cleanup on the main dispatcher when disposed. */
class StoryViewerDisposeEffect : DisposableEffectResult {
    /**
     * Launched rather than called inline, so dispose returns immediately; cleanup runs later on
     * Main.
     */
    override fun dispose() { Repo.scope.launch(Dispatchers.Main) { storyViewerCleanup() } }
}
