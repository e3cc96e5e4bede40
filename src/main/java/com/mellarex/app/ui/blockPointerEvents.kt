package com.mellarex.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Awaits pointer events in the Initial pass forever without consuming them.
suspend fun AwaitPointerEventScope.blockPointerEvents() {
    // Changes stay unconsumed, so the loop only watches and ends only on cancellation.
    while (true) awaitPointerEvent(PointerEventPass.Initial)
}
