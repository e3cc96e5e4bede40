package com.mellarex.app.ui.screens

import androidx.compose.ui.layout.LayoutCoordinates
import java.util.HashMap

internal class BubbleBoundsRecorder(
    private val bubbleBounds: HashMap<String, LayoutCoordinates>,
    private val it: ChatEntry,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Only valid for ChatEntry.Msg rows, else the cast throws; each new layout replaces the entry.
        bubbleBounds[(it as ChatEntry.Msg).m.id] = coords
    }
}
