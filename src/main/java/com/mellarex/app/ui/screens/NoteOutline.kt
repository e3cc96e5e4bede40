package com.mellarex.app.ui.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Shape whose outline is the note path built from [pts] at the given size. */
class NoteOutline(private val pts: FloatArray) : Shape {
    /**
     * The path is rebuilt from pts for every size the outline is asked for.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(NoteShapes.path(pts, size.width, size.height))
}
