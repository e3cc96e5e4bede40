package com.mellarex.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo

// The ❤️ double-tap, plus long-press and tap. Every closure is read through a
// State so the handler always sees the latest values.
internal fun doubleTapHeartHandler(
  cur: State<Message>,
  long: State<() -> Unit>,
  tap: State<() -> Unit>,
): PointerInputEventHandler = PointerInputEventHandler {
  // The States are read when a gesture fires, not when the handler is built, so each gesture acts
  // on the current message and callbacks.
  detectTapGestures(
    onDoubleTap = {
      // queued or deleted messages can't be reacted to
      if (!(cur.value).pending && !(cur.value).deleted) Repo.react(cur.value, "\u2764\ufe0f")
    },
    onLongPress = { (long.value)() },
    onTap = { (tap.value)() },
  )
}
