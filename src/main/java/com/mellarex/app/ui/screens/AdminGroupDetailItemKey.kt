/*
 * Maps a list index to its item's key via the given key function.
 */
package com.mellarex.app.ui.screens

class AdminGroupDetailItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
