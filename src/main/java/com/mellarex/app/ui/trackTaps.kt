package com.mellarex.app.ui

import android.os.SystemClock
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Records the position and time of each new press without consuming events.
suspend fun AwaitPointerEventScope.trackTaps() {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        // Keeps only the first pointer newly pressed in each event; moves and releases are
        // ignored.
        val change = e.changes.firstOrNull { it.pressed && !it.previousPressed }
        if (change != null) {
            Taps.at = change.position
            // uptimeMillis stops during deep sleep, so compare it only with other uptimeMillis
            // readings.
            Taps.time = SystemClock.uptimeMillis()
        }
    }
}
