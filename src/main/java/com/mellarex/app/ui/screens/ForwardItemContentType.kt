/*
 * Turns a lazy-list index into the content type of that index's item.
 */
package com.mellarex.app.ui.screens

class ForwardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
