package com.mellarex.app.ui

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.mellarex.app.data.MediaCache
import com.mellarex.app.data.Repo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Single music player built on the shared MediaCache ExoPlayer factory.
 * Only one track plays at a time.
 */
object MusicPlayer {
    data class State(
        val url: String? = null,
        val playing: Boolean = false,
        val ready: Boolean = false,
        val positionS: Double = 0.0,
        /** The player reported an error for the current track. */
        val failed: Boolean = false,
    )

    /**
     * Observers see a single State value, so each update copies it whole rather than changing one
     * field.
     */
    val state = MutableStateFlow(State())
    private var player: ExoPlayer? = null
    private var currentUrl: String? = null

    /** Bumped by every play() so a fade that was interrupted by a newer
     *  play() never pauses or stops it. */
    private var gen = 0

    private fun ensurePlayer(): ExoPlayer {
        // The player is created once and kept, so the listener is attached only once.
        player?.let { return it }
        val p = MediaCache.player(Repo.app)
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                // Once true, ready stays true until a new track or stop() replaces the whole
                // State.
                state.value = state.value.copy(ready = s == Player.STATE_READY || state.value.ready)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                state.value = state.value.copy(playing = isPlaying)
            }
            override fun onPlayerError(error: PlaybackException) {
                // No automatic retry; play() reloads the source after a failure.
                state.value = state.value.copy(playing = false, failed = true)
            }
        })
        player = p
        return p
    }

    /** Load the track if it changed, seek to [positionS] and fade in. */
    suspend fun play(url: String, positionS: Double) {
        // Any fade already running sees a different gen and skips its pause or stop.
        gen++
        val p = ensurePlayer()
        // After a failure or while IDLE, reload the source even for the same URL.
        if (state.value.failed || p.playbackState == Player.STATE_IDLE) currentUrl = null
        if (currentUrl != url) {
            currentUrl = url
            // Replacing State resets ready, playing and failed for the new track.
            state.value = State(url = url, failed = false)
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
        }
        // Seconds to milliseconds, truncated: 12.5 s seeks to 12500 ms.
        p.seekTo((positionS * 1000).toLong())
        // Starts silent so the fade-in begins from zero volume.
        p.volume = 0f
        p.playWhenReady = true
        fade(0f, 1f, 450)
    }

    suspend fun pause() {
        val p = player ?: return
        // If play() runs during the fade, gen changes and the pause is skipped.
        val g = gen
        if (p.isPlaying) fade(p.volume, 0f, 220)
        if (g == gen) p.pause()
    }

    fun resume() {
        val p = player ?: return
        // Full volume at once, with no fade; a previous fade-out may have left it at zero.
        gen++
        p.volume = 1f
        p.play()
    }

    fun seek(positionS: Double) {
        player?.seekTo((positionS * 1000).toLong())
    }

    /**
     * Reads 0.0 before any player exists.
     */
    fun position(): Double = (player?.currentPosition ?: 0L) / 1000.0

    /** Fade out, then stop and clear the current source. */
    suspend fun stop() {
        val p = player ?: return
        val g = gen
        if (p.isPlaying) fade(p.volume, 0f, 260)
        // A newer play() owns the player now, so stopping would cut it off.
        if (g != gen) return
        p.stop()
        p.clearMediaItems()
        currentUrl = null
        state.value = State()
    }

    /** Pause [url] if it is the track playing, else play it from [positionS]. */
    fun togglePlay(url: String, positionS: Double) {
        Repo.scope.launch { if (state.value.playing && currentUrl == url) pause() else play(url, positionS) }
    }

    /** Stop at once and free the player; the next play() builds a new one. */
    fun release() {
        gen++
        player?.release()
        player = null
        currentUrl = null
        state.value = State()
    }

    private suspend fun fade(from: Float, to: Float, durationMs: Int) {
        val p = player ?: return
        val steps = 12
        val g = gen
        for (i in 1..steps) {
            if (g != gen) return
            // Linear steps, e.g. 1 to 0 in 12 steps gives 0.5 at step 6.
            p.volume = from + (to - from) * i / steps
            // Integer division: 450 / 12 = 37 ms per step, about 444 ms in total.
            delay((durationMs / steps).toLong())
        }
    }
}
