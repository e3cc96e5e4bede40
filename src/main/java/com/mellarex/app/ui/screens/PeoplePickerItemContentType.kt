package com.mellarex.app.ui.screens

/** Maps a lazy list index to the content type of the item at that index. */
class PeoplePickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Index must be within items; an index past the end throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
