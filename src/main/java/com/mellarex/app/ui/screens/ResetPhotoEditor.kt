package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Back to the defaults for this shape. */
fun resetPhotoEditor(
    r: Float, shape: MutableFloatState, scale: MutableFloatState,
    offset: MutableState<Offset>, cut: MutableState<Rect>
): () -> Unit = {
    shape.floatValue = r
    scale.floatValue = 1f
    offset.value = Offset.Zero
    cut.value = Rect(0f, 0f, 1f, 1f)
}
