/*
 * Renders one chip in a lazy row of shape choices, using editor state that the caller owns and
 * shares by reference. Each item is looked up by index in items, a list of label and float id
 * pairs.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press

/**
 * One chip in the shape picker row; the chip matching the current shape
 * is highlighted, and tapping it applies that shape.
 */
private class PhotoEditorItemContent(
    private val items: List<Pair<String, Float>>,
    private val cut: MutableState<Int>,
    private val shape: MutableFloatState,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        // The index must be within items, or the lookup throws.
        val (label, id) = items[i]
        val style = T.small.copy(fontWeight = FontWeight(800))
        // Exact float match: with id 1f and shape 1f, the chip shows black text on solid white,
        // otherwise white text on 12% white.
        val active = shape.floatValue == id
        val fg = if (active) Color.Black else Color.White
        val bg = if (active) Color.White else Color.White.copy(alpha = 0.12f)
        val mod = Modifier.clip(RoundedCornerShape(50)).background(bg)
        // The key is the cut state holder rather than its value, so the lambda is rebuilt only
        // when id or that holder changes.
        val onTap = remember(id, cut) { { tapPhotoEditorTool(id, shape, scale, offset, cut) } }
        // Padding comes after clip and background, so the pill colour fills the padded area.
        Text(
            label,
            mod.press(onClick = onTap).padding(horizontal = 14.dp, vertical = 8.dp),
            color = fg, style = style,
        )
    }
}
