package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Single shared instance; FlyingPlane always receives true from here.
 */
internal object ExtrasSingletons {
    // Content of the AnimatedVisibility that shows the flying plane.
    internal val extrasFlyingLambda: @Composable AnimatedVisibilityScope.() -> Unit = { FlyingPlane(true) }
}
