/*
 * Builds a drag handler that shifts label i by each drag delta divided by the frame size.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.IntSize

/** Dragging moves the label in photo-space. */
fun labelDragHandler(labels: SnapshotStateList<Label>, i: Int, frame: MutableState<IntSize>): PointerInputEventHandler = PointerInputEventHandler {
    detectDragGestures { change, drag ->
        change.consume()
        // A 50px drag on a 500px-wide frame adds 0.1 to x; coerceIn keeps both coordinates within
        // 0..1.
        labels[i] = labels[i].copy(
            x = (labels[i].x + drag.x / frame.value.width).coerceIn(0f, 1f),
            y = (labels[i].y + drag.y / frame.value.height).coerceIn(0f, 1f))
    }
}
