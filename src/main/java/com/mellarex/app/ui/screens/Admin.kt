package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Spinner

// Draws one rounded bar per value, scaled against max and grown by the animation;
// the last bar uses the full accent color, the others a faded one.
private fun DrawScope.drawBars(
    values: List<Long>,
    max: Float,
    grow: Animatable<Float, *>,
    palette: Palette,
) {
    // Coercing to 1 keeps the division defined when values is empty; the loop then draws nothing.
    val step = size.width / values.size.coerceAtLeast(1)
    values.forEachIndexed { index, value ->
        val barHeight = (value.toFloat() / max) * size.height * grow.value
        val color = if (index == values.lastIndex) palette.accent else palette.accent.copy(alpha = 0.45f)
        drawRoundRect(
            color = color,
            topLeft = Offset(index * step + step * 0.18f, size.height - barHeight),
            size = Size(step * 0.64f, barHeight.coerceAtLeast(2f)),
            cornerRadius = CornerRadius(6f),
        )
    }
}

@Composable
private fun Loading(modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.TopStart) { Spinner() }
}
