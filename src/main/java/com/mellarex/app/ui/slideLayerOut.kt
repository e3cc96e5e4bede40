package com.mellarex.app.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.snapshots.SnapshotStateList

// Slides a popped top layer out to the right unless `snap` is true, then drops
// it if it is only a leaving stub.
suspend fun slideLayerOut(snap: Boolean, top: Layer, layers: SnapshotStateList<Layer>) {
    // Runs only without snap; the spring's no-bounce damping keeps the value from
    // overshooting 1.
    if (!snap) top.pos.animateTo(1f, spring(stiffness = 520f, dampingRatio = Spring.DampingRatioNoBouncy))
    // Removed only after the animation returns, so a leaving stub stays visible while it settles.
    if (top.leaving) layers.remove(top)
}
