package com.mellarex.app.ui.screens

// Maps a list index to the key of the item at that index.
class KeyForItem(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of yielding a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
