package com.mellarex.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import com.mellarex.app.Sfx

internal object Motion {
    // Shared springs and tweens for the app's animations.
    fun pop(): SpringSpec<Float> = spring(0.62f, 520f)
    /**
     * Damping 1 means no overshoot; these differ only in stiffness, unlike bouncy pop.
     */
    fun <T> soft(): SpringSpec<T> = spring(1f, 380f)
    fun <T> snappy(): SpringSpec<T> = spring(1f, 420f)
    fun <T> screen(): SpringSpec<T> = spring(1f, 300f)
    /**
     * Fixed 180 ms with the default easing.
     */
    fun quick() = tween<Float>(180)
    // Decelerating curve for entering, accelerating curve for leaving.
    private val Decelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    private val Accelerate = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
    /**
     * ms is the duration in milliseconds.
     */
    fun <T> enter(ms: Int) = tween<T>(ms, easing = Decelerate)
    fun <T> exit(ms: Int) = tween<T>(ms, easing = Accelerate)
    /** The light tick felt when a swipe or tap commits. */
    fun tapHaptic() = Sfx.buzz(Sfx.H.Tick)
}
