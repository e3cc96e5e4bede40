/*
 * Turns pointer events into pinch-zoom, pan and swipe-to-dismiss by writing to three shared
 * Animatables: scale, offsetX and offsetY. Each gesture is read event by event until every pointer
 * lifts. Two or more pointers, or a zoomed scale, pan and zoom the image; one pointer at rest
 * scale feeds vertical movement into a drag total. On release at rest scale, that total chooses
 * between onDismiss and springing back.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import com.mellarex.app.ui.Motion
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pinch or pan while zoomed moves the image; a vertical drag while not zoomed
// drags it toward dismissal and either dismisses or springs back on release.
internal class ZoomableGestureHandler(
    private val scale: Animatable<Float, *>,
    private val coroutineScope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val offsetX: Animatable<Float, *>,
    private val offsetY: Animatable<Float, *>,
) : PointerInputEventHandler {
    @Suppress("CyclomaticComplexMethod")
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Passing false lets a gesture start even when another handler already consumed the
            // down event.
            awaitFirstDown(requireUnconsumed = false)
            // Reset for each gesture; once a vertical-dominant move starts the drag, every later
            // dy is added even if the motion turns sideways.
            var accumulatedDragY = 0f
            do {
                val event = awaitPointerEvent()
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                if (event.changes.size > 1 || scale.value > dismissScaleThreshold) {
                    // Zoom compounds: at scale 1.0 a pinch factor of 1.2 snaps to 1.2, so later
                    // single-finger moves pan instead of dragging.
                    coroutineScope.launch { scale.snapTo(scale.value * zoom) }
                    coroutineScope.launch { offsetX.snapTo(offsetX.value + pan.x) }
                    coroutineScope.launch { offsetY.snapTo(offsetY.value + pan.y) }
                    event.changes.forEach { change ->
                        if (change.positionChanged()) {
                            change.consume()
                        }
                    }
                } else {
                    val dx = pan.x
                    val dy = pan.y

                    if (abs(dy) > abs(dx) || accumulatedDragY != 0f) {
                        accumulatedDragY += dy
                        coroutineScope.launch { offsetY.snapTo(accumulatedDragY) }
                        if (accumulatedDragY != 0f) {
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
            } while (event.changes.any { it.pressed })

            // When zoomed, release leaves scale and offsets unchanged.
            if (scale.value <= dismissScaleThreshold) {
                // Only a downward drag past 260 dismisses; an upward drag of any length springs
                // back.
                if (accumulatedDragY > 260f) {
                    onDismiss()
                } else {
                    coroutineScope.launch {
                        offsetY.animateTo(0f, Motion.pop())
                    }
                }
                coroutineScope.launch { scale.animateTo(idleScale) }
                coroutineScope.launch { offsetX.animateTo(0f) }
            }
        }
    }

    private companion object {
        /**
         * Scales up to 1.01 still count as not zoomed.
         */
        const val dismissScaleThreshold = 1.01f
        const val idleScale = 1f
    }
}
