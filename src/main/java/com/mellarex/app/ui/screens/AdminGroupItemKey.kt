/*
 * Turns a per-row key function into an index lookup, so keys follow the row rather than its
 * position.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.AdminGroupRow

class AdminGroupItemKey(
    private val key: (AdminGroupRow) -> Any,
    private val items: List<AdminGroupRow>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
