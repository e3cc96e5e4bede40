/*
 * Turns an item key callback into an index one, returning key(items[index]).
 */
package com.mellarex.app.ui.screens

internal class GroupListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(p1: Int): Any = key(items[p1]) }
