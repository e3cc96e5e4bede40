package com.mellarex.app.ui.screens

/** Maps a lazy list index to the content type of the item at that index. */
class ShareSheetContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
