package com.mellarex.app.ui.screens

import android.media.MediaPlayer
import android.media.PlaybackParams
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The voice note playing (or paused) now: its message id, how far it got (0…1) and the rate all notes play at. */
internal data class Playing(val id: String? = null, val progress: Float = 0f, val playing: Boolean = false, val speed: Float = 1f)

// ── Voice playback ───────────────────────────────────────────────────────────
// Android's MediaPlayer handles the codec. 1x / 1.5x / 2x rate via PlaybackParams.
// When a note finishes, the next voice note in the chat plays. Only one note plays
// at a time; the current position is polled so the active bubble's progress animates.
internal object VoicePlayer {
  val state = MutableStateFlow(Playing())
  private var mp: MediaPlayer? = null
  private var prepared = false

  fun toggle(m: Message) {
    val s = state.value
    // Re-tapping the active note toggles play/pause, but only once PREPARED:
    // MediaPlayer.start()/pause() are illegal before setOnPreparedListener fires, so
    // a tap inside that async-prepare window is a no-op instead of a crash. Switching
    // to a different note always tears down and rebuilds.
    if (s.id == m.id && mp != null) {
      if (prepared) {
        if (s.playing) { mp?.pause(); state.value = s.copy(playing = false) }
        else { try { mp?.playbackParams = mp!!.playbackParams.setSpeed(s.speed) } catch (_: Throwable) {}; mp?.start(); state.value = s.copy(playing = true); tick() }
      }
      return
    }
    stop()
    val a = m.file ?: return
    // A local copy is used only if its path is non-empty and the file exists; otherwise the note
    // streams by id.
    val src = a.local.takeIf { it.isNotEmpty() && File(it).exists() } ?: Api.fileUrl(a.id)
    val p = MediaPlayer()
    mp = p; prepared = false
    state.value = Playing(id = m.id, progress = 0f, playing = false, speed = s.speed)
    try {
      p.setDataSource(src)
      p.setOnPreparedListener {
        prepared = true
        // A bad speed throws; it must not kill the app.
        try { it.playbackParams = PlaybackParams().setSpeed(state.value.speed) } catch (_: Throwable) {}
        it.start(); state.value = state.value.copy(playing = true); tick()
      }
      p.setOnCompletionListener {
        val sp = state.value.speed
        // Speed is kept here because toggle(next) reads it from state, so the next note plays at
        // the same rate.
        state.value = Playing(id = null, progress = 0f, playing = false, speed = sp)
        release()
        val msgs = Repo.msgs.value[Repo.chatOf(m)] ?: return@setOnCompletionListener
        val i = msgs.indexOfFirst { it.id == m.id }
        val next = msgs.getOrNull(i + 1)
        // The i >= 0 check matters: indexOfFirst returns -1 when the note is missing, and
        // getOrNull(0) would then jump to the chat's first message.
        if (i >= 0 && next != null && next.kind == "voice" && !next.deleted && next.file != null) toggle(next)
      }
      // Returning true marks the error handled, so the completion listener does not also fire and
      // auto-advance.
      p.setOnErrorListener { _, _, _ -> Repo.toast("Couldn’t play this voice message."); stop(); true }
      p.prepareAsync()   // never block the UI thread
    } catch (_: Throwable) { stop() }
  }

  // Cycle 1x → 1.5x → 2x → 1x, applying live to a playing note.
  fun speed() {
    // Any unrecognised speed falls back to 1x.
    val n = when (state.value.speed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }
    state.value = state.value.copy(speed = n)
    // Only a playing note is changed live; a paused note picks up the new speed when it resumes.
    mp?.let { if (it.isPlaying) try { it.playbackParams = it.playbackParams.setSpeed(n) } catch (_: Throwable) {} }
  }

  private fun tick() = Repo.scope.launch {
    while (state.value.playing && mp != null) {
      val p = mp ?: break
      // Guarded read: completion/error may call stop() between the loop check and
      // the read, and getDuration() throws outside Prepared/Started/Paused states.
      runCatching {
        if (p.duration > 0)
          // Progress is a fraction from 0 to 1, e.g. 1500 ms into 6000 ms gives 0.25.
          state.value = state.value.copy(progress = p.currentPosition.toFloat() / p.duration)
      }
      delay(60)
    }
  }

  private fun release() { mp?.release(); mp = null }
  fun stop() { release(); state.value = Playing(speed = state.value.speed) }
}
