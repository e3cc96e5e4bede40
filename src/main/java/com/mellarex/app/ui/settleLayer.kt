package com.mellarex.app.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.snapshots.SnapshotStateList

// Settles the new top layer: animates it into place unless mid-gesture, then drops
// it if it is only a leaving stub.
suspend fun settleLayer(gesturing: Boolean, top: Layer, layers: SnapshotStateList<Layer>) {
    // Runs only when not gesturing; the spring's no-bounce damping keeps the value from
    // overshooting 1.
    if (!gesturing) top.pos.animateTo(1f, spring(stiffness = 520f, dampingRatio = Spring.DampingRatioNoBouncy))
    // Removed only after the animation returns, so a leaving stub stays visible while it settles.
    if (top.leaving) layers.remove(top)
}
