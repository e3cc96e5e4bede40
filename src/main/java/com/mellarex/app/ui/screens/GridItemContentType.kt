package com.mellarex.app.ui.screens

internal class GridItemContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is set for these items.
        items[index]
        return null
    }
}
