/*
 * Popup position provider whose offset never depends on the anchor, the window size or the popup
 * size.
 */
package com.mellarex.app.ui.screens

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Always places the popup at the window's origin.
object Whole : PopupPositionProvider {
    /**
     * Layout direction is ignored too, so right-to-left layouts still get offset (0, 0).
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        return IntOffset(0, 0)
    }
}
