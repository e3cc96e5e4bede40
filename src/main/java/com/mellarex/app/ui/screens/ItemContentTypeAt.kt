package com.mellarex.app.ui.screens

// Content type for the item at [index], taken from the caller's content-type function.
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    /**
     * Index must be within items. Items with equal types can reuse compositions.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
