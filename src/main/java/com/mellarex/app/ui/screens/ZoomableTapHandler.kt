/*
 * Maps taps on zoomable content to actions, and a double tap launches three parallel animations:
 * scale, plus both offsets back to 0.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.mellarex.app.ui.Motion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Double-tap toggles zoom and recentres; single tap calls onTap. */
internal fun zoomableTapHandler(
    scope: CoroutineScope,
    scale: Animatable<Float, AnimationVector1D>,
    ox: Animatable<Float, AnimationVector1D>,
    oy: Animatable<Float, AnimationVector1D>,
    onTap: () -> Unit,
): PointerInputEventHandler = PointerInputEventHandler {
    // A scale above 1.1 returns to 1, and any other scale goes to 2.5. Because onDoubleTap is set,
    // a single tap reaches onTap only after the double-tap timeout passes.
    detectTapGestures(
        onDoubleTap = {
            scope.launch { scale.animateTo(if (scale.value > 1.1f) 1f else 2.5f, Motion.soft()) }
            scope.launch { ox.animateTo(0f) }; scope.launch { oy.animateTo(0f) }
        },
        onTap = { onTap() },
    )
}
