/*
 * Provides the press-and-hold recording controls for voice and video notes, along with the bar
 * that shows a draft while it is being recorded or previewed. MicButton drives a VoiceDraft from a
 * gesture loop: a press starts a clip and the release pauses it. A LaunchedEffect keyed on
 * d.recording advances the elapsed time and enforces a 300-second cap. When a NoteCam is supplied,
 * a short timeout tells a tap, which calls onToggle, from a hold, and a hold in video mode runs
 * the camera instead of the draft. VoiceBar switches on d.recording between a live timer row and a
 * playback row, and both draw bars through Wave, which squash thins out for playback.
 */
package com.mellarex.app.ui.screens

import android.Manifest
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.mellarex.app.Sfx
import com.mellarex.app.data.Repo
import com.mellarex.app.data.duration
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.T
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.frosted
import com.mellarex.app.ui.p

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Press & hold to record, release to pause. With a camera, a quick tap on
 *  an idle mic calls onToggle, while a hold records voice or video as the
 *  mic currently shows.
 */
@Composable
internal fun MicButton(
  d: VoiceDraft,
  onTooShort: () -> Unit,
  onLimit: () -> Unit,
  modifier: Modifier = Modifier,
  // Camera for video notes; null for voice-only callers
  cam: NoteCam? = null,
  // Whether a hold on an idle mic records a video note
  video: Boolean = false,
  // Called by a tap on an idle mic when a camera is available
  onToggle: () -> Unit = {},
) {
  val p = p
  // The view is held so the effect below can set keepScreenOn on it.
  val view = LocalView.current
  // Always-current values for the gesture scope below, whose
  // pointerInput keys don't include them
  val videoNow by androidx.compose.runtime.rememberUpdatedState(video)
  val toggleNow by androidx.compose.runtime.rememberUpdatedState(onToggle)
  // The lifecycle owner is handed to cam.begin when a video hold starts.
  val life = androidx.lifecycle.compose.LocalLifecycleOwner.current
  // True while the camera preview is live
  val live = cam?.live == true
  // Advance elapsed time while recording; auto-pause at 300 seconds.
  // Also keeps the screen on while recording.
  LaunchedEffect(d.recording) {
    // The flag is set to the effect's key on every restart, so the screen can sleep again as soon
    // as d.recording turns false.
    view.keepScreenOn = d.recording
    // The condition is read again on every pass, and the effect is also cancelled and relaunched
    // whenever d.recording changes, so the loop never outlives a recording.
    while (d.recording) {
      d.tick()
      // If pause leaves d.recording true, this check fires again on the next tick, about 90 ms
      // later.
      if (d.total >= 300.0) {
        d.pause()
        Sfx.buzz(Sfx.H.Double)
        onLimit()
      }
      delay(90)
    }
  }
  // The mic grows while recording or while the camera is live
  val tier = if (!d.recording && !live) 1f else 1.22f
  val spin by animateFloatAsState(tier, Motion.pop(), label = "mic")
  // The halo follows the latest input level while recording
  val ambient = d.levels.lastOrNull() ?: 0f
  // For example, a last level of 0.4 gives 1.15 + 0.2 = 1.35, so the halo radius becomes 1.35
  // times half the button. Silence still gives 1.15.
  val swell = if (d.recording) 1.15f + ambient * 0.5f else 1f
  val breathing by animateFloatAsState(swell, tween(120), label = "ring")
  Box(
    modifier
      .size(54.dp)
      .graphicsLayer { scaleX = spin; scaleY = spin }
      .drawBehind {
        // The halo is drawn before shadow and clip in the chain, so it can spread outside the
        // circular clip.
        if (d.recording || live)
          drawCircle(
            p.danger.copy(alpha = 0.18f),
            radius = size.minDimension / 2 * breathing,
          )
      }
      .shadow(
        if (!d.recording && !live) 8.dp else 14.dp,
        CircleShape,
        spotColor = p.accent.copy(alpha = 0.5f),
      )
      .clip(CircleShape)
      .background(
        if (d.recording || live) p.danger
        else if (d.active || !p.waylines) p.floating
        else if (p.ink) p.text else p.accent
      )
      .pointerInput(d, cam) {
        awaitEachGesture {
          // requireUnconsumed = false lets a press count even if another handler already consumed
          // it.
          val down = awaitFirstDown(requireUnconsumed = false)
          // With the camera active the mic ignores presses
          if (cam?.active == true) {
            // The rest of the press is swallowed so that nothing starts while the camera is
            // active.
            waitForUpOrCancellation()
            return@awaitEachGesture
          }
          // On an idle mic with a camera, wait briefly to tell a tap
          // (opens the chooser) from a hold (records)
          if (cam != null && !d.active && !d.recording) {
            var gone = false
            var released = false
            // A release within 220 ms counts as a tap, and a cancellation ends the gesture. If the
            // timeout expires, both flags stay false and the press falls through to the hold paths
            // below.
            withTimeoutOrNull(220L) {
              if (waitForUpOrCancellation() == null) gone = true else released = true
            }
            if (gone) return@awaitEachGesture
            if (released) {
              Sfx.buzz(Sfx.H.Tick)
              toggleNow()
              return@awaitEachGesture
            }
          }
          // Video note: records while held; dragging up past a threshold
          // locks the recording so it continues after release
          if (cam != null && videoNow && !d.active) {
            // Both permissions are needed. The press is consumed after asking, so the user has to
            // press again once access is granted.
            if (!Perms.has(Manifest.permission.CAMERA) || !Perms.has(Manifest.permission.RECORD_AUDIO)) {
              Perms.ask(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
              ) {}
              waitForUpOrCancellation()
              return@awaitEachGesture
            }
            cam.begin(life)
            // Screen y grows downward, so moving the finger up makes down.y minus change.y
            // positive. For example, going from 500 px to 300 px gives 200, which exceeds 70 dp at
            // a density of 2.625 (about 184 px) and locks the recording.
            val exitPx = 70.dp.toPx()
            while (true) {
              // The loop ends when this pointer is missing from an event or is no longer pressed.
              val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
              if (!cam.locked && (down.position.y - change.position.y) > exitPx) {
                cam.locked = true
                Sfx.buzz(Sfx.H.Tick)
              }
              if (!change.pressed) break
            }
            // An unlocked video note stops on release, while a locked one keeps recording after
            // the finger lifts.
            if (!cam.locked) cam.stop()
            return@awaitEachGesture
          }
          if (!Perms.has(Manifest.permission.RECORD_AUDIO)) {
            Perms.ask(arrayOf(Manifest.permission.RECORD_AUDIO)) {}
            waitForUpOrCancellation(); return@awaitEachGesture
          }
          // start reports failure by returning false; the press is then consumed so that releasing
          // it does nothing.
          if (!d.start()) {
            Repo.toast("Couldn’t start recording."); waitForUpOrCancellation(); return@awaitEachGesture
          }
          Sfx.buzz(Sfx.H.Heavy)
          waitForUpOrCancellation()
          // The draft is re-checked after release because the 300-second limit may already have
          // paused it. If pause returns false and no clip has been kept, the hold counts as too
          // short.
          if (d.recording) {
            if (d.pause()) Sfx.buzz(Sfx.H.Tick)
            else if (d.clips.isEmpty()) onTooShort()
          }
        }
      },
    contentAlignment = Alignment.Center,
  ) {
    // Keyed so switching between the voice and video face replaces the icon
    val showVideo = video && cam != null && !d.active
    // Changing showVideo replaces the icon subtree rather than updating it in place.
    androidx.compose.runtime.key(showVideo) {
      Icon(
        if (showVideo) Ic.videoNote else Ic.mic,
        contentDescription = when {
          showVideo -> "Hold to record a video message, tap for voice"
          d.active -> "Hold to record more"
          cam != null -> "Hold to record, tap for video"
          else -> "Hold to record"
        },
        modifier = Modifier.size(24.dp),
        tint = when {
          d.recording || live -> Color.White
          d.active -> p.accent
          else -> if (!p.waylines) p.text else if (p.ink) p.bg else p.accentInk
        },
      )
    }
  }
}

@Composable
internal fun VoiceBar(d: VoiceDraft) {
  val p = p
  // Preview toggling runs in a scope tied to VoiceBar, so it is cancelled when the bar leaves
  // composition.
  val scope = androidx.compose.runtime.rememberCoroutineScope()
  Row(
    Modifier
      .fillMaxWidth()
      .height(54.dp)
      .frosted(RoundedCornerShape(28.dp))
      .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconBtn(Ic.trash, { d.discard(); Sfx.play(Sfx.S.Down, Sfx.H.Tick) },
      size = 44.dp, tint = p.danger, bg = Color.Transparent, contentDescription = "Delete recording")
    // The row cross-fades between the live recording view and the preview view whenever
    // d.recording flips.
    AnimatedContent(
      targetState = d.recording,
      transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(120)) },
      modifier = Modifier.weight(1f),
      label = "vb",
    ) { rec ->
      if (rec) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
        ) {
          val t = rememberInfiniteTransition(label = "b")
          // The dot's alpha runs from 1 to 0.25 over 600 ms and back again, repeating for as long
          // as recording is shown.
          val a by t.animateFloat(1f, 0.25f,
            infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "bl")
          Box(Modifier.size(10.dp).graphicsLayer { alpha = a }.clip(CircleShape).background(p.danger))
          Spacer(Modifier.width(8.dp))
          Text(duration(d.total), color = p.text, style = T.bodyB)
          Spacer(Modifier.width(10.dp))
          // A progress of 1 marks every bar as played, so with two or more levels the whole recent
          // wave is drawn in the solid danger colour.
          Wave(d.levels.takeLast(36), 1f, p.danger.copy(alpha = .75f), p.danger, Modifier.weight(1f))
          Text(
            "Release to pause", color = p.faint, style = T.tiny,
            modifier = Modifier.padding(start = 8.dp, end = 6.dp),
          )
        }
      } else {
        Row(
          verticalAlignment = Alignment.CenterVertically,
        ) {
          IconBtn(if (d.playing) Ic.pause else Ic.play,
            { scope.launch { d.togglePreview() } },
            size = 40.dp, tint = p.accent,
            bg = p.accent.copy(alpha = 0.14f),
            contentDescription = if (d.playing) "Pause" else "Listen")
          Spacer(Modifier.width(8.dp))
          // The playback wave has at most 40 bars, and d.played colours the part already heard.
          Wave(squash(d.levels, 40), d.played, p.text.copy(alpha = 0.22f),
            p.accent, Modifier.weight(1f))
          Text(duration(d.total), color = p.muted, style = T.small,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp))
        }
      }
    }
  }
}

@Composable
private fun Wave(
  levels: List<Float>, progress: Float, color: Color, playedColor: Color, modifier: Modifier,
) {
  Row(modifier.height(30.dp), verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(2.dp)) {
    levels.forEachIndexed { i, v ->
      val on = levels.size > 1 && i.toFloat() / (levels.size - 1) <= progress
      // Bar heights run from 4 dp to 28 dp, with levels clamped to the range 0 to 1. The animation
      // state belongs to each index position.
      val h by animateFloatAsState(4f + v.coerceIn(0f, 1f) * 24f, tween(90), label = "w$i")
      Box(Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(2.dp))
        .background(if (on) playedColor else color))
    }
  }
}

// Reduces the levels to at most `bars` values, keeping the peak of each span
private fun squash(levels: List<Float>, bars: Int): List<Float> {
  // Lists that already fit are returned unchanged. For example, 100 levels into 40 bars gives a
  // step of 2.5, so bar 0 covers indices 0 to 1, bar 1 covers 2 to 4, and bar 39 covers 97 to 99.
  if (levels.size <= bars) return levels; val step = levels.size.toFloat() / bars
  return (0 until bars).map { j ->
    val a = (j * step).toInt(); val b = (((j + 1) * step).toInt()).coerceAtMost(levels.size).coerceAtLeast(a + 1)
    levels.subList(a, b).max()
  }
}
