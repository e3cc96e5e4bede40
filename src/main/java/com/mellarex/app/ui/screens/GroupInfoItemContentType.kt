/*
 * Adapts a per-item content-type function to index lookups over the items list.
 */
package com.mellarex.app.ui.screens

internal class GroupInfoItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
