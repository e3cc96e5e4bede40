/*
 * Moves the vertical offset at once, with no animation, by a pan.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun panOffsetY(oy: Animatable<Float, AnimationVector1D>, pan: Long) {
    // The lower 32 bits of pan hold the y float's bits, and the mask drops x.
    oy.snapTo(oy.value + java.lang.Float.intBitsToFloat((pan and 0xffffffffL).toInt()))
}
