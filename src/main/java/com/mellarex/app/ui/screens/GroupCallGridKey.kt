package com.mellarex.app.ui.screens

/**
 * Maps a grid index to the key of the item at that index.
 */
private class GroupCallGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
