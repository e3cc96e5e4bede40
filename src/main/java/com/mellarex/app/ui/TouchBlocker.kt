/*
 * Pointer handler looping blockPointerEvents, which awaits Initial-pass events forever yet
 * consumes none of them.
 */
package com.mellarex.app.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object TouchBlocker : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope { blockPointerEvents() }
}
