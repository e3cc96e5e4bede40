/*
 * Maps a grid index to a key by applying key to the id at that index.
 */
package com.mellarex.app.ui.screens

internal class GridItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
