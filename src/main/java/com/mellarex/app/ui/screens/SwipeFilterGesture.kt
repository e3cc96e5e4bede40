/*
 * Follows one pointer from down to release, summing its drag. Past touch slop the axis locks, and
 * a horizontal drag toward an existing neighbor filter is consumed and mirrored into the slide
 * offset. On release, a drag beyond the dead zone selects that neighbor; otherwise the slide
 * springs back to zero.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Drag-to-filter gesture: a horizontal swipe past a dead zone moves one filter left/right;
 * a shorter swipe springs the slide back.
 */
private suspend fun AwaitPointerEventScope.swipeFilterGesture(
    fIdx: Int,
    filterOrder: List<String>,
    slideScope: CoroutineScope,
    slide: Animatable<Float, AnimationVector1D>,
    filter: MutableState<String>,
) {
  val dead = 48.dp
  val d = awaitFirstDown(requireUnconsumed = false)
  var dx = 0f
  var dy = 0f
  var axisLocked = false
  var horiz = false
  while (true) {
    val ev = awaitPointerEvent()
    val c = ev.changes.firstOrNull { c -> c.id == d.id }
    if (c == null || !c.pressed) {
      // A leftward drag means the next filter: with fIdx 2 and dx -60, the target is 3.
      val target = if (dx < 0) fIdx + 1 else fIdx - 1
      if (horiz && abs(dx) > dead.toPx() && target in filterOrder.indices) {
        filter.value = filterOrder[target]
      } else if (horiz) {
        slideScope.launch { slide.animateTo(0f, spring(0.8f, 300f)) }
      }
      return
    }
    val dd = c.positionChange()
    dx += dd.x
    dy += dd.y
    if (!axisLocked && (abs(dx) > viewConfiguration.touchSlop || abs(dy) > viewConfiguration.touchSlop)) {
      axisLocked = true
      val dom = abs(dx) > abs(dy)
      // This is decided only once. At index 0 with dx > 0, horiz stays false, so the drag is left
      // unconsumed and release does nothing.
      horiz = dom && (dx < 0 && fIdx < filterOrder.size - 1 || dx > 0 && fIdx > 0)
    }
    if (horiz) {
      c.consume()
      // The slide trails the finger at 85%, so a dx of 100 gives an offset of 85.
      slideScope.launch { slide.snapTo(dx * 0.85f) }
    }
  }
}
