/*
 * Adapts a per-item key function to index lookups over the items list.
 */
package com.mellarex.app.ui.screens

internal class GroupInfoItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
