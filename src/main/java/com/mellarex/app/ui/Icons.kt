package com.mellarex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Tiny vector-icon builders, all 24dp: round-capped strokes and fills on a
 *  24-unit viewport, multi-path fills on a 256-unit viewport. */
internal fun stroke(name: String, pathData: String, width: Float): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(pathData), stroke = SolidColor(Color.Black),
            strokeLineWidth = width, strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round).build()

/**
 * Filled counterpart of stroke: same 24dp size and 24-unit viewport, with no outline.
 */
internal fun fill(name: String, pathData: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(pathData), fill = SolidColor(Color.Black)).build()

/**
 * Path data uses 256-unit coordinates, scaled down to the 24dp icon.
 */
private fun ph(name: String, vararg p: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 256f, 256f).apply {
        // Paths are drawn in argument order, so later paths paint over earlier ones.
        p.forEach { addPath(addPathNodes(it), fill = SolidColor(Color.Black)) }
    }.build()
