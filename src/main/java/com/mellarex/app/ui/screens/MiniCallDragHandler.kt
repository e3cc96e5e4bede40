/*
 * Drags the mini call tile freely, then springs it into place on release. Each drag delta is
 * snapped onto x and y with no bounds. On release, x springs to the nearer of minX and maxX, and y
 * springs to its value clamped to minY..maxY, in two parallel coroutines.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mellarex.app.ui.Motion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Wires the mini tile's free drag + settle-to-nearest-side spring. */
internal class MiniCallDragHandler(
    private val coroutineScope: CoroutineScope,
    private val x: Animatable<Float, AnimationVector1D>,
    private val minX: Float,
    private val maxX: Float,
    private val y: Animatable<Float, AnimationVector1D>,
    private val minY: Float,
    private val maxY: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                coroutineScope.launch {
                    // Snap horizontally to whichever side is closer.
                    val targetX = if (x.value - minX < maxX - x.value) minX else maxX
                    // For example, with minX 0, maxX 100 and x at 40, the check is 40 < 60, so x
                    // goes to 0; an exact tie at 50 goes to maxX.
                    x.animateTo(targetX, Motion.pop())
                }
                coroutineScope.launch { y.animateTo(y.value.coerceIn(minY, maxY), Motion.pop()) }
            },
            onDrag = { change, drag ->
                change.consume()
                coroutineScope.launch {
                    // Not clamped, so the tile can leave the bounds during a drag; onDragEnd
                    // brings it back.
                    x.snapTo(x.value + drag.x)
                    y.snapTo(y.value + drag.y)
                }
            },
        )
    }
}
