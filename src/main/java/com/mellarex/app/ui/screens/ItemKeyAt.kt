package com.mellarex.app.ui.screens

// Key for the item at [index], taken from the caller's key function.

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    /**
     * Index must be within items. Lazy lists require these keys to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
