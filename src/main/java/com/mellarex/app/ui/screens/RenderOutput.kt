package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

/** Apply the edits to the photo; the free cut is used only in free mode. */
fun renderOutput(
    ratio: Float, image: MutableState<ImageBitmap?>, scale: MutableFloatState,
    offset: MutableState<Offset>, frame: MutableState<IntSize>,
    strokes: SnapshotStateList<Stroke2>, labels: SnapshotStateList<Label>,
    free: Boolean, cut: MutableState<Rect>
): ImageBitmap? =
    render(image.value, ratio, scale.floatValue, offset.value, frame.value,
           strokes.toList(), labels.toList(), if (free) cut.value else null)
