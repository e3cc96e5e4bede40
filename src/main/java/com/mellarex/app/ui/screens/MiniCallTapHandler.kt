package com.mellarex.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mellarex.app.call.CallState
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCalls

/** Owns the gesture for the draggable mini call tile: tap expands back to fullscreen. */
internal class MiniCallTapHandler(private val callState: State<CallState?>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A non-null callState sends the tap to Calls; a null one sends it to GroupCalls.
        detectTapGestures(onTap = {
            if (callState.value != null) Calls.minimize(false) else GroupCalls.minimize(false)
        })
    }
}
