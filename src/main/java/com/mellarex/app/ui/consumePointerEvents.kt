package com.mellarex.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Consumes every pointer change in the Initial pass, so nothing reaches the
// content behind a layer.
suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // The Initial pass reaches ancestors first, so children see these changes already consumed.
    while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
}
