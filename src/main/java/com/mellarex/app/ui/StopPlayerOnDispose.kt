package com.mellarex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mellarex.app.data.Repo
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Stop the player when the enclosing Compose scope is disposed. */
class StopPlayerOnDispose : DisposableEffectResult {
    override fun dispose() {
        // dispose() cannot suspend, so stopping is launched on Repo.scope and may finish after it
        // returns. It starts at once, so it stops what plays now: a play() begun after the dispose
        // (the song the picker's Use chose) is a newer one, and the stop leaves it playing.
        Repo.scope.launch(start = CoroutineStart.UNDISPATCHED) { MusicPlayer.stop() }
    }
}
