package com.mellarex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Bump: briefly overshoot, then settle back.
internal suspend fun badgePop(pop: Animatable<Float, AnimationVector1D>) {
  // snapTo cancels any running bump, so every call restarts from 1.25.
  pop.snapTo(1.25f)
  pop.animateTo(1f, Motion.pop())
}
