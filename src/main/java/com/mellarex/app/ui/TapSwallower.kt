package com.mellarex.app.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Keeps awaiting pointer events for as long as the pointer input is active.
object TapSwallower : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Events are awaited but never consumed here, and only cancellation ends the loop.
    awaitPointerEventScope { while (true) awaitPointerEvent() }
  }
}
