/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package com.mellarex.app.ui.screens

class BlueprintItem7(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
