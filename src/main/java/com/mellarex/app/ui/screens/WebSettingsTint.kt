/*
 * Converts a packed Long color value into a Compose Color.
 */
package com.mellarex.app.ui.screens

import androidx.compose.ui.graphics.Color

object WebSettingsTint : (Long) -> Color {
    override fun invoke(color: Long): Color {
        return Color(color)
    }
}
