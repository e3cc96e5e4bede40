/*
 * Runs a one-shot pop on a caller-owned Animatable, suspending until it settles.
 */
package com.mellarex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Pop-in: snap to 0.74, then spring back to 1.
internal suspend fun animIconPop(pop: Animatable<Float, AnimationVector1D>) {
    pop.snapTo(0.74f)
    // Underdamped spring: overshoots 1, then settles.
    pop.animateTo(1f, spring(dampingRatio = 0.38f, stiffness = 620f))
}
