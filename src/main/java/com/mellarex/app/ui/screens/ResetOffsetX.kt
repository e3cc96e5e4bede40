/*
 * Animates the horizontal offset back to 0, suspending until the animation ends.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetOffsetX(ox: Animatable<Float, AnimationVector1D>) { ox.animateTo(0f) }
