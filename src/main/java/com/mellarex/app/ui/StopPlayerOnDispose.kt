package com.mellarex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mellarex.app.data.Repo
import kotlinx.coroutines.launch

/** Stop the player when the enclosing Compose scope is disposed. */
class StopPlayerOnDispose : DisposableEffectResult {
    override fun dispose() {
        // dispose() cannot suspend, so stopping is launched on Repo.scope and may finish after it
        // returns.
        Repo.scope.launch { MusicPlayer.stop() }
    }
}
