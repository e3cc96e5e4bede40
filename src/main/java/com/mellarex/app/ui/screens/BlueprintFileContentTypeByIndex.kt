/*
 * Turns an item-based content-type function into the index-based form by looking up items[index]
 * first, so an index outside items throws.
 */
package com.mellarex.app.ui.screens

import kotlinx.serialization.json.JsonElement

class BlueprintFileContentTypeByIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<JsonElement>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
