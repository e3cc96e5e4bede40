package com.mellarex.app.ui.screens

/**
 * Maps a grid index to the content type of the item at that index.
 */
private class GroupCallGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
