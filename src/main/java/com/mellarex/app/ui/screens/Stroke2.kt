/*
 * Bundles a colour with a list of offsets, compared by value.
 */
package com.mellarex.app.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class Stroke2(val color: Color, val points: List<Offset>)
