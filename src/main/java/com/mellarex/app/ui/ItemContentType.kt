package com.mellarex.app.ui

/** Maps a lazy list index to the content type of the item at that index. */
class ItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * The type depends only on the item's string, and an out-of-range p1 throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
