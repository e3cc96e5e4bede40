/*
 * Drags a tile by adding each pointer delta straight onto the caller's x and y animatables, then,
 * when the drag ends, springs each axis on its own to its min or max bound; every update runs in
 * coroutines launched on the given scope.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mellarex.app.ui.Motion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dragging moves freely; released, the tile eases to whichever corner
 * it was dropped nearest — same spring as the mini-call snap.
 */
private class LocalPreviewDragHandler(
    private val scope: CoroutineScope,
    private val x: Animatable<Float, AnimationVector1D>,
    private val minX: Float,
    private val maxX: Float,
    private val y: Animatable<Float, AnimationVector1D>,
    private val minY: Float,
    private val maxY: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(onDragEnd = object : Function0<Unit> {
            override fun invoke() {
                scope.launch {
                    // The midpoint test picks the bound, e.g. with minX 0 and maxX 300 a value of
                    // 160 exceeds 150 and goes to 300, while exactly 150 goes to 0.
                    x.animateTo(
                        targetValue = if (x.value > (minX + maxX) / 2) {maxX} else {minX },
                        animationSpec = Motion.pop(),
                    )
                }

                // A separate launch lets both axes animate at once, since animateTo suspends until
                // its animation finishes.
                scope.launch {
                    y.animateTo(
                        targetValue = if (y.value > (minY + maxY) / 2) {maxY} else {minY },
                        animationSpec = Motion.pop(),
                    )
                }
            }
        }, onDrag = object : Function2<PointerInputChange, Offset, Unit> {
            override fun invoke(
                p1: PointerInputChange,
                p2: Offset
            ) {
                p1.consume()
                scope.launch {
                    // snapTo cancels any running animation and sets the value at once, so the tile
                    // follows the finger.
                    x.snapTo(x.value + p2.x)
                    y.snapTo(y.value + p2.y)
                }
            }

        })
    }
}
