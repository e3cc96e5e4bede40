package com.mellarex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Secondary text over the dark editor surfaces (the story music bar's subtitle). */
val WpTextSecondary = Color(0xB3FFFFFF)
