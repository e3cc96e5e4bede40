package com.mellarex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

// Brings a pushed layer into place. Unless `snap` is true it animates there first;
// either way it ends pinned at 0. If the layer itself is not leaving, the leaving
// layers in `dropped` are removed.
suspend fun placeLayer(snap: Boolean, layer: Layer, dropped: List<Layer>, layers: SnapshotStateList<Layer>) {
    // Skipped with snap, so the layer lands at once.
    if (!snap) layer.pos.animateTo(0f, Motion.screen())
    // Runs in both cases, so the layer always ends exactly at 0.
    layer.pos.snapTo(0f)
    if (!layer.leaving) dropped.forEach { if (it.leaving) layers.remove(it) }
}
