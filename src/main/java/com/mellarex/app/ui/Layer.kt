package com.mellarex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

class Layer(val route: Route) {
    /**
     * 0.0005 is the visibility threshold at which animations of pos settle.
     */
    val pos = Animatable(1f, 0.0005f)   // animated position, starts at 1
    var leaving by mutableStateOf(false)
}

/**
 * Brings a pushed [layer] into place, then drops the covered layers in [dropped] that were left
 * leaving. With [snap] (first sync, or animations off) it lands at once.
 */
suspend fun animateEnter(snap: Boolean, layer: Layer, dropped: List<Layer>, layers: SnapshotStateList<Layer>) {
    if (dropped.isEmpty() && !snap) slideLayerIn(layer)
    else placeLayer(snap, layer, dropped, layers)
}

/** Slides a popped [top] layer out to the right and removes it; with [snap] it goes at once. */
suspend fun animateExit(snap: Boolean, top: Layer, layers: SnapshotStateList<Layer>) =
    slideLayerOut(snap, top, layers)
