package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snap the story progress to the given value. */
internal suspend fun storyViewerProgressSnap(progress: Animatable<Float, AnimationVector1D>, to: Float) {
    // Jumps without animating and stops any animation already running on progress.
    progress.snapTo(to)
}
