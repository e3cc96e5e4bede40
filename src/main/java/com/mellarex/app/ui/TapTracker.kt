/*
 * Pointer handler looping trackTaps, which stores each new press's position and uptime in Taps
 * without consuming.
 */
package com.mellarex.app.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object TapTracker : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope { trackTaps() }
}
