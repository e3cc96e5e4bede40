package com.mellarex.app.ui.screens

import androidx.compose.ui.layout.LayoutCoordinates
import java.util.HashMap

internal class BubbleBoundsRecorder(
    private val bubbleBounds: HashMap<String, LayoutCoordinates>,
    private val it: Row2,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Only valid for Row2.Msg rows, else the cast throws; each new layout replaces the entry.
        bubbleBounds[(it as Row2.Msg).m.id] = coords
    }
}
