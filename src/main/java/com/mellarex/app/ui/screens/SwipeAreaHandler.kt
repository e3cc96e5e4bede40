package com.mellarex.app.ui.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One horizontal drag, two behaviours:
// • no actions → reply swipe: damped past the arm point, haptic when reply
//   arms, fires on release past it
// • actions present → damped past the open width; past 0.6× of it the
//   vertical offset picks an action (haptic on each pick change), release
//   runs it
// Either way x springs back to 0 on release or cancel.
internal fun swipeAreaHandler(
  ctl: SwipeCtl,
  scope: CoroutineScope,
  acts: State<List<SwipeAct>>,
  reply: State<() -> Unit>,
  haptic: HapticFeedback,
): PointerInputEventHandler = PointerInputEventHandler {
  // toPx uses this pointer scope's density, so pixel values follow the current screen.
  val open = SWIPE_OPEN.toPx()
  val gap = SWIPE_GAP.toPx()
  val arm = 56.dp.toPx()   // reply arm threshold
  // set once the reply swipe arms, so its haptic fires once per gesture
  var armed = false
  // shared by drag end (commits what is armed/picked) and drag cancel
  // (only springs back)
  fun finishDrag(settleSuccess: Boolean) {
    // An action commits only if x is still at or past the open width; a pick shown between 0.6×
    // and 1× open is dropped.
    val committed = if (settleSuccess && acts.value.isNotEmpty() && ctl.x >= open) {
      acts.value.getOrNull(ctl.pick) // capture BEFORE the reset at the end
    } else null
    // Reply runs only on a finished drag past arm, never on cancel.
    if (settleSuccess && acts.value.isEmpty() && ctl.x > arm) (reply.value)()
    committed?.run?.invoke()
    ctl.pick = -1
    armed = false
    val from = ctl.x
    // Stops any running spring so two animations don't both write ctl.x.
    ctl.job?.cancel()
    // spring back home on every exit
    ctl.job = scope.launch {
      animate(from, 0f, animationSpec = spring(0.82f, 1500f)) { v, _ -> ctl.x = v }
    }
  }
  detectHorizontalDragGestures(
    onDragStart = { p ->
      ctl.job?.cancel(); ctl.startY = p.y; ctl.pick = -1
      armed = false
    },
    onDragEnd = { finishDrag(true) },
    onDragCancel = { finishDrag(false) },
  ) { change, dx ->
    val reply = acts.value.isEmpty()
    val other = if (reply) arm else open
    // Example: arm at 56px, x at 60px, dx 10 → x moves by only 3.5.
    val cur = ctl.x
    // damped past the threshold, clamped to 1.6× (reply) / 1.7× (actions)
    ctl.x = if (reply) (cur + dx * (if (cur > other) 0.35f else 1f))
      .coerceIn(0f, 1.6f * other)
    else (cur + dx * (if (cur > other) 0.3f else 1f))
      .coerceIn(0f, 1.7f * other)
    if (ctl.x != 0f) change.consume() // consume only once the row has moved
    if (reply && ctl.x > arm && !armed) {
      armed = true
      haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
    // Past 0.6× open: the vertical offset from the drag start picks an
    // action, centred on the middle one.
    if (!reply && ctl.x >= other * 0.6f) {
      // Example: 5 actions, drag 1.4 gaps below the start → 2 + 1 = index 3; far drags clamp to
      // the first or last.
      val p = (acts.value.size / 2 + kotlin.math.round((change.position.y - ctl.startY) / gap).toInt())
        .coerceIn(0, acts.value.lastIndex)
      if (p != ctl.pick) {
        ctl.pick = p
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
      }
    } else if (ctl.pick != -1) ctl.pick = -1
  }
}
