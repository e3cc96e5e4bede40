/*
 * Runs a one-shot tilt on a caller-owned Animatable, suspending until it settles.
 */
package com.mellarex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Tilt-in: snap to -12, then spring back to 0.
internal suspend fun animIconTilt(tilt: Animatable<Float, AnimationVector1D>) {
    tilt.snapTo(-12f)
    // Underdamped spring: swings past 0 before settling.
    tilt.animateTo(0f, spring(dampingRatio = 0.32f, stiffness = 480f))
}
