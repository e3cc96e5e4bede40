/*
 * Content-type function that returns null for every row, giving all rows one type.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.AdminGroupRow

object AdminGroupNoContentType : (AdminGroupRow) -> Any? {
    override fun invoke(p1: AdminGroupRow): Any? = null
}
