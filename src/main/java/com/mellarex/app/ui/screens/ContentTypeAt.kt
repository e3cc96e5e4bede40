/*
 * Maps an index to contentType of the item at that index; out-of-range indices throw.
 */
package com.mellarex.app.ui.screens

internal class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? by {
            index: Int ->
        contentType(
            items[index],
        )
    }
