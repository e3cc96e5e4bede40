/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.mellarex.app.ui

internal class EmojiItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Emoji.Item>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
