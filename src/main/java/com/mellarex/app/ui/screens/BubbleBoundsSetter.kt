/*
 * Stores layout coordinates under an id supplied by the caller in the shared map, overwriting any
 * earlier entry for that id.
 */
package com.mellarex.app.ui.screens

import androidx.compose.ui.layout.LayoutCoordinates
import java.util.HashMap

internal class BubbleBoundsSetter(
    private val bubbleBounds: HashMap<String, LayoutCoordinates>,
) : (String, LayoutCoordinates) -> Unit {
    override fun invoke(id: String, coords: LayoutCoordinates) {
        bubbleBounds[id] = coords
    }
}
