/*
 * Multiplies the scale by a zoom factor and applies it at once.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapScaleToZoom(scale: Animatable<Float, AnimationVector1D>, zoom: Float) {
    // Clamped to the range 1 to 5, so 4 × 1.5 = 6 becomes 5.
    scale.snapTo((scale.value * zoom).coerceIn(1f, 5f))
}
