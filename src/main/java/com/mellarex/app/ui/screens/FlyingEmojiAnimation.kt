package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Animate one emoji flight, then remove it from the list of flights. */
internal suspend fun flyingEmojiAnimation(
    t: Animatable<Float, AnimationVector1D>,
    f: Flight,
    flights: SnapshotStateList<Flight>,
) {
    // Duration grows with the seed: seed 0.5 gives 2200 + 400 = 2600 ms.
    t.animateTo(1f, tween(2200 + (f.seed * 800).toInt(), easing = FastOutSlowInEasing))
    // Skipped if the animation is cancelled.
    flights.remove(f)
}
