/*
 * Builds a pointer handler that removes the label at index i from the shared list when it is
 * long-pressed.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Long-press a label to remove it. */
fun labelTapHandler(labels: SnapshotStateList<Label>, i: Int): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onLongPress = { labels.removeAt(i) })
}
