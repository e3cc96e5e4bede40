/*
 * Turns a per-string content-type function into a lookup by list index.
 */
package com.mellarex.app.ui.screens

private class PeoplePickerContentType(
    private val contentType: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
