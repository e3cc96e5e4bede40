/*
 * Draws a 26dp circular check marker. Its fill is the palette's accent when on is true and card2
 * otherwise. A 16dp check icon tinted accentInk sits in the centre and is scaled by s.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette

@Composable
private fun PeoplePickerCheck(
    on: Boolean,
    p: Palette,
    s: State<Float>,
) {
    Box(
        Modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(if (on) p.accent else p.card2),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Ic.check,
            null,
            Modifier
                .size(16.dp)
                .graphicsLayer { scaleX = s.value; scaleY = s.value },
            tint = p.accentInk,
        )
    }
}
