/*
 * Gives each index the content type that contentType returns for its string.
 */
package com.mellarex.app.ui.screens

class CompanionStringContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
