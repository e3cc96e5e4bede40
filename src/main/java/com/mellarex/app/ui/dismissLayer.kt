package com.mellarex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

// Removes the top layer. Unless `gesturing` is true (the gesture already moved it
// out), it animates off-screen first; either way it ends pinned at 0. If the layer
// itself is not leaving, the leaving layers in `predictiveRemove` are dropped.
suspend fun dismissLayer(gesturing: Boolean, top: Layer, predictiveRemove: List<Layer>, layers: SnapshotStateList<Layer>) {
    // Skipped mid-gesture because the gesture has already moved the layer out.
    if (!gesturing) top.pos.animateTo(0f, Motion.screen())
    // Runs in both cases, so a gesture-driven dismissal still ends exactly at 0.
    top.pos.snapTo(0f)
    if (!top.leaving) predictiveRemove.forEach { if (it.leaving) layers.remove(it) }
}
