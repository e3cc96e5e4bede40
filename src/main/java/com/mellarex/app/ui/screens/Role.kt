package com.mellarex.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

// A selectable role with its display data and conversation starters.
data class Role(
    val id: String,
    val title: String,
    val name: String,
    val hue: Int,
    val icon: ImageVector,
    val blurb: String,
    val starters: List<String>,
    val adult: Boolean = false,
)
