/*
 * Maps a list index to its item's content type via the given function.
 */
package com.mellarex.app.ui.screens

class AdminGroupDetailItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
