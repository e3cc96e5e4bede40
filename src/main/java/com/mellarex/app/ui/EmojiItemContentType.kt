/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package com.mellarex.app.ui

internal class EmojiItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Emoji.Item>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
