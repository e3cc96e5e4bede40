/*
 * Returns contentType applied to items[index]; an index outside the list throws.
 */
package com.mellarex.app.ui.screens

class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
