/*
 * Moves the horizontal offset at once, with no animation, by a pan.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun panOffsetX(ox: Animatable<Float, AnimationVector1D>, pan: Long) {
    // The upper 32 bits of pan hold the x float's bits.
    ox.snapTo(ox.value + java.lang.Float.intBitsToFloat((pan shr 32).toInt()))
}
