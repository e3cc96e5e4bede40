/*
 * Draws one conversation turn, looked up by index, as a rounded text bubble inside a full-width
 * row. A turn whose role is exactly "user" sits at the end in the palette's accent and accentInk
 * colours. Any other role sits at the start with bubbleIn and text colours. Each row grows once
 * from 0.85 to full scale, using an Animatable that a LaunchedEffect drives.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.CompanionTurn
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T

internal class CompanionItemContent(
    private val items: List<CompanionTurn>,
    private val palette: Palette,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The comparison is exact and case-sensitive, so a role of "User" takes the other side.
        val mine = item.role == "user"
        // Each bubble pops in from a slightly smaller scale.
        val animatable = remember { Animatable(0.85f) }
        // Keyed on Unit, the effect runs only when the item enters composition, so recompositions
        // don't restart the pop. The remembered Animatable keeps its value across them.
        LaunchedEffect(Unit) { animatable.animateTo(1.0f, Motion.pop()) }
        // Reading animatable.value inside the graphicsLayer block updates the scale at the layer
        // stage instead of recomposing the row.
        val modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .graphicsLayer { scaleX = animatable.value; scaleY = animatable.value }
        // The user's turns sit on the right in accent colours.
        Row(
            modifier,
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        ) {
            val content = item.content
            val body = T.body
            val color = if (mine) palette.accentInk else palette.text
            // Clipping before background makes the fill follow the 22.dp corners, and the padding
            // after it keeps the text inside that fill. The bubble is never wider than 300.dp.
            val modifier2 =
                Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(if (mine) palette.accent else palette.bubbleIn)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            Text(
                content,
                modifier2,
                color = color,
                style = body,
            )
        }
    }
}
