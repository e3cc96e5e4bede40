package com.mellarex.app.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Equality compares all four fields, and the class is visible to other files.
 */
data class Label(val text: String, val color: Color, val x: Float, val y: Float)
