/*
 * Pointer handler running consumePointerEvents, so every Initial-pass change is consumed before
 * content beneath sees it.
 */
package com.mellarex.app.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object StackLayerConsumer : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope { consumePointerEvents() }
}
