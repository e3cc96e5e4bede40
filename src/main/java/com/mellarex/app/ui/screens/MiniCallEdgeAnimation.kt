/*
 * Sends the caller's x animatable to minX or maxX with the pop spring; invoke suspends until that
 * animation ends or is cancelled.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.mellarex.app.ui.Motion
import kotlinx.coroutines.CoroutineScope

/**
 * Springs the bubble to whichever horizontal edge is nearest.
 */
private class MiniCallEdgeAnimation(
    private val x: Animatable<Float, AnimationVector1D>,
    private val minX: Float,
    private val maxX: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope
    ) {
        // For example, with minX 0 and maxX 200, x at 120 goes to 200 and x at 100 goes to 0.
        x.animateTo(
            targetValue = if (x.value > (minX + maxX) / 2) {maxX} else {minX },
            animationSpec = Motion.pop(),
        )
    }
}
