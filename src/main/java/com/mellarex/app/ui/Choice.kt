package com.mellarex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

// A selectable option: optional icon, label, danger flag and click action.
data class Choice(val icon: ImageVector?, val label: String, val danger: Boolean = false, val onClick: () -> Unit)
