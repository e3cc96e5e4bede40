/*
 * Sets the vertical offset at once to the accumulated downward drag.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

internal suspend fun snapOffsetYToDrag(oy: Animatable<Float, AnimationVector1D>, dragDown: Ref.FloatRef) {
    // An upward (negative) drag such as -30 becomes 0, so the content never rises above its rest
    // position.
    oy.snapTo(dragDown.element.coerceAtLeast(0f))
}
