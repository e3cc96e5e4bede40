/*
 * Maps a list index to the content type that the given function computes for the item at that
 * index.
 */
package com.mellarex.app.ui.screens

internal class ContactsItemContentType1(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
