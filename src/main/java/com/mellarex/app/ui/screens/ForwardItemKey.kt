package com.mellarex.app.ui.screens

/** Maps a lazy-list index to the key of the forward-sheet chat at that index. */
class ForwardItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Index must lie within items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
