/*
 * Turns vertical drags into a downward offset in the shared Animatable and, on release, either
 * calls the entry's dismiss action or springs the offset back to 0.
 */
package com.mellarex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drag the panel down; past 110dp on release it is dismissed, otherwise it springs back.
class PanelDragHandler(
  private val scope: CoroutineScope,
  private val drag: Animatable<Float, AnimationVector1D>,
  private val e: Panels.Entry,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // The offset is clamped at 0, so upward drags cannot pull the panel above its resting
    // position.
    detectVerticalDragGestures(
      onVerticalDrag = { change, dy ->
        change.consume()
        scope.launch { drag.snapTo((drag.value + dy).coerceAtLeast(0f)) }
      },
      onDragEnd = {
        scope.launch {
          // At density 2.5 the threshold is 275px, so an offset of 300 dismisses and 200 springs
          // back.
          if (drag.value > dismissThreshold()) e.dismiss.value() else drag.animateTo(0f, Motion.pop())
        }
      },
    )
  }
  /**
   * Converted with the pointer scope's current density.
   */
  private fun PointerInputScope.dismissThreshold(): Float = 110.dp.toPx()
}
