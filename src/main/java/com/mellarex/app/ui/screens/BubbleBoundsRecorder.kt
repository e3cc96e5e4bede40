/*
 * Records one message bubble's layout coordinates into a shared map, keyed by that message's id,
 * each time it is invoked.
 */
package com.mellarex.app.ui.screens

import androidx.compose.ui.layout.LayoutCoordinates
import java.util.HashMap

internal class BubbleBoundsRecorder(
    private val bubbleBounds: HashMap<String, LayoutCoordinates>,
    private val msg: ChatEntry.Msg,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Each new layout replaces the entry.
        bubbleBounds[msg.m.id] = coords
    }
}
