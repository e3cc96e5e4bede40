/*
 * Moves x straight to nx with no animation, stopping any animation running on x.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun swipeRowSnap(x: Animatable<Float, AnimationVector1D>, nx: Float) = x.snapTo(nx)
