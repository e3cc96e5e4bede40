/*
 * Maps an index to the content type of the list item there; an out-of-range index throws.
 */
package com.mellarex.app.ui.screens

class ContentTypeForItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
