/*
 * Maps a list index to the key that the given function computes for the item at that index.
 */
package com.mellarex.app.ui.screens

internal class ContactsItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
