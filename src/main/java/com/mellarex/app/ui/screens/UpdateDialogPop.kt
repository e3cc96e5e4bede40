/*
 * Suspends while springing the given animatable to 1.0; a damping ratio below 1 lets it overshoot
 * slightly before settling.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun updateDialogPop(animatable: Animatable<Float, AnimationVector1D>) {
    animatable.animateTo(1.0f, spring(dampingRatio = 0.78f, stiffness = 380.0f))
}
