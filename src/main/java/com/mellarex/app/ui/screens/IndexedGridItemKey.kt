/*
 * Maps a grid index to a key computed from both the index and the id stored there.
 */
package com.mellarex.app.ui.screens

internal class IndexedGridItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
