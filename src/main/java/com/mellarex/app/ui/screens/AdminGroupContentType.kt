/*
 * Turns a per-row content-type function into an index lookup by reading items[i].
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.AdminGroupRow

class AdminGroupContentType(
    private val contentType: (AdminGroupRow) -> Any?,
    private val items: List<AdminGroupRow>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
