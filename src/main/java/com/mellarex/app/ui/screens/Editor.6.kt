package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mellarex.app.R
import com.mellarex.app.data.Picked
import com.mellarex.app.data.Repo
import com.mellarex.app.data.StoryMusic
import com.mellarex.app.ui.MusicPicker
import com.mellarex.app.ui.MusicPlayer
import com.mellarex.app.ui.SongVisualizer
import com.mellarex.app.ui.theme.WpTextSecondary

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Hands the edited media to the target's callback, else posts it as a story or sends it to the chat.
private fun deliver(item: Picked, caption: String?, t: EditTarget, startS: Double, endS: Double, music: StoryMusic?) {
  // An onDone callback takes over delivery completely. Caption and music are not passed to it, and
  // nothing is posted or sent.
  t.onDone?.let { it(item, startS, endS); return }
  when {
    // Story takes precedence over chat. If the target is not a story and has no chat, nothing is
    // delivered.
    t.story -> Repo.postStoryFile(item, caption, startS, endS, music = music)
    else -> t.chat?.let { chat -> Repo.scope.launch { Repo.sendPicked(chat, item, caption, t.reply, startS, endS) } }
  }
}

/** A small strip for the story's music: pick a song clip, then a faint visualizer + title. */
@Composable
private fun StoryMusicBar(
  music: StoryMusic?,
  previewSec: Double,
  picking: Boolean,
  onPick: (Boolean) -> Unit,
  onChange: (StoryMusic?) -> Unit,
) {
  val ps by MusicPlayer.state.collectAsState()
  // Keep the track looping within the clip while the picker is closed.
  LaunchedEffect(music?.url, music?.start, picking) {
    val m = music ?: return@LaunchedEffect
    // While the picker is open, the picker controls playback, so this loop does not start. Closing
    // the picker restarts it.
    if (picking) return@LaunchedEffect
    MusicPlayer.play(m.url, m.start)
    val endS = m.start + previewSec
    while (true) {
      delay(150)
      // Position is polled every 150 ms, so playback can run up to about that far past the clip
      // before jumping back. For example, start 30 with previewSec 15 seeks back to 30 once
      // position reaches 45.
      if (MusicPlayer.position() >= endS) MusicPlayer.seek(m.start)
    }
  }
  // Stop the preview when the music is cleared or this bar leaves composition.
  LaunchedEffect(music) { if (music == null) MusicPlayer.stop() }
  // onDispose cannot suspend, and this composition's coroutines are cancelled on dispose, so stop
  // is launched on Repo.scope.
  DisposableEffect(Unit) { onDispose { Repo.scope.launch { MusicPlayer.stop() } } }
  AnimatedVisibility(
    visible = music != null,
    enter = fadeIn() + expandVertically(),
    exit = fadeOut() + shrinkVertically()
  ) {
    // During the exit animation music is already null, so the row renders nothing.
    val m = music ?: return@AnimatedVisibility
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(18.dp)).background(Color.White.copy(alpha = 0.14f))
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      IconButton(
        onClick = { MusicPlayer.togglePlay(m.url, m.start) },
        modifier = Modifier.size(30.dp)
      ) { Icon(if (ps.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = Color.White) }
      SongVisualizer(ps.isPlaying, Modifier.weight(1f).height(30.dp).padding(horizontal = 8.dp))
      Column(Modifier.weight(1f).clickable { onPick(true) }) {
        Text(m.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
          maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(stringResource(R.string.stories_music_only), color = WpTextSecondary, fontSize = 11.sp, maxLines = 1)
      }
      IconButton(onClick = { Repo.scope.launch { MusicPlayer.stop() }; onChange(null) }) { Icon(Icons.Filled.Close, null, tint = Color.White) }
    }
  }
  if (picking) {
    // Picking a clip sets it before closing the picker, so the looping effect restarts with the
    // new clip.
    MusicPicker(
      clipSeconds = previewSec,
      onPick = { onChange(it); onPick(false) },
      onDismiss = { onPick(false) }
    )
  }
}
