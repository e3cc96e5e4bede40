package com.mellarex.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.coerceIn

// ---------------- Free-aspect crop overlay (draga os cantos / move a caixa) -----

// Drag modes are edge flags (1 left, 2 top, 4 right, 8 bottom, combined at corners);
// 16 moves the whole box. The rect is kept in 0..1 fractions of the overlay size.
@Composable
private fun FreeCropBox(rect: Rect, onCut: (Rect) -> Unit) {
    // The pointerInput(Unit) block never restarts, so the gesture handlers read the latest rect
    // through this state instead of keeping the first one.
    val now by rememberUpdatedState(rect)
    Canvas(
        Modifier.fillMaxSize().pointerInput(Unit) {
            val touch = 28.dp.toPx()
            // Mode 0 means the drag began outside the box and its handles, and onCut is then never
            // called.
            var dragMode = 0
            detectDragGestures(
                onDragStart = { p ->
                    val r = now
                    val left = r.left * size.width; val top = r.top * size.height
                    val right = r.right * size.width; val bot = r.bottom * size.height
                    var mode = 0
                    if (abs(p.x - left) < touch && p.y in (top - touch)..(bot + touch)) mode = 1
                    if (abs(p.x - right) < touch && p.y in (top - touch)..(bot + touch)) mode = mode or 4
                    if (abs(p.y - top) < touch && p.x in (left - touch)..(right + touch)) mode = mode or 2
                    if (abs(p.y - bot) < touch && p.x in (left - touch)..(right + touch)) mode = mode or 8
                    if (mode == 0 && p.x in left..right && p.y in top..bot) mode = 16
                    dragMode = mode
                },
                onDrag = { ch, Offset ->
                    ch.consume()
                    val dx = Offset.x / size.width; val dy = Offset.y / size.height
                    val r = now
                    var l = r.left; var t = r.top; var ri = r.right; var bo = r.bottom
                    if (dragMode == 16) {
                        // The delta is clamped rather than each edge, so a move never resizes the
                        // box. With left 0.1 and right 0.9, dx stays within -0.1..0.1.
                        val mx = dx.coerceIn(-l, 1f - ri); val my = dy.coerceIn(-t, 1f - bo)
                        l += mx; ri += mx; t += my; bo += my
                    } else {
                        // Edges stay at least 0.08 apart. With right at 0.5, left stops at 0.42.
                        if (dragMode and 1 != 0) l = (l + dx).coerceIn(0f, ri - 0.08f)
                        if (dragMode and 4 != 0) ri = (ri + dx).coerceIn(l + 0.08f, 1f)
                        if (dragMode and 2 != 0) t = (t + dy).coerceIn(0f, bo - 0.08f)
                        if (dragMode and 8 != 0) bo = (bo + dy).coerceIn(t + 0.08f, 1f)
                    }
                    if (dragMode != 0) onCut(Rect(l, t, ri, bo))
                },
            )
        },
    ) {
        val raw = rect
        val l = raw.left * size.width; val t = raw.top * size.height
        val rr = raw.right * size.width; val b = raw.bottom * size.height
        // Dim everything outside the crop, then outline it.
        drawRect(Color.Black.copy(alpha = 0.55f), Offset.Zero, Size(l, size.height))
        // Side strips span the full height, while the top and bottom strips span only l..rr, so
        // the corners are not dimmed twice.
        drawRect(Color.Black.copy(alpha = 0.55f), Offset(rr, 0f), Size(size.width - rr, size.height))
        drawRect(Color.Black.copy(alpha = 0.55f), Offset(l, 0f), Size(rr - l, t))
        drawRect(Color.Black.copy(alpha = 0.55f), Offset(l, b), Size(rr - l, size.height - b))
        drawRect(Color.White, Offset(l, t), Size(rr - l, b - t), style = Stroke(1.dp.toPx() * 1.5f))
    }
}
