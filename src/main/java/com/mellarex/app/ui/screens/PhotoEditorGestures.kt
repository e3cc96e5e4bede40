/*
 * Builds one pointer handler that reads tool and free to pick a mode. Crop pans and zooms the
 * photo through the shared scale and offset states. Draw starts a stroke in the ink colour on drag
 * start, and each drag event replaces the last stroke with a copy holding one more point.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Routes gestures by tool. Crop moves/zooms the photo; draw adds strokes. */
fun photoEditorGestures(
    free: Boolean, tool: MutableState<String>,
    scale: MutableFloatState, offset: MutableState<Offset>,
    strokes: SnapshotStateList<Stroke2>, ink: MutableState<Color>
): PointerInputEventHandler = PointerInputEventHandler {
    when {
        // Free mode and other tools match no branch.
        tool.value == "crop" && !free -> detectTransformGestures { _, pan, zoom, _ ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
            // Zoom clamps to 1..6: scale 5 pinched by 1.5 gives 7.5, stored as 6.
            offset.value = offset.value + pan
        }
        // Stroke points are stored as fractions of the canvas size.
        tool.value == "draw" -> detectDragGestures(
            onDragStart = { p -> strokes.add(Stroke2(ink.value, listOf(Offset(p.x / size.width, p.y / size.height)))) },
            onDrag = { change, _ ->
                change.consume()
                val last = strokes.removeAt(strokes.lastIndex)
                strokes.add(last.copy(points = last.points + Offset(change.position.x / size.width, change.position.y / size.height)))
            }
        )
    }
}
