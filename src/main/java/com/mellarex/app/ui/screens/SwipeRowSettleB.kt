/*
 * Animates x to rest at 0 using Motion.pop(); starting another animation on x cancels it.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.mellarex.app.ui.Motion

suspend fun swipeRowSettleB(x: Animatable<Float, AnimationVector1D>) {
    x.animateTo(0f, Motion.pop())
}
