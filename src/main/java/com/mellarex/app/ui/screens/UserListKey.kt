package com.mellarex.app.ui.screens

// Maps a list index to the key of the user at that index.
internal class UserListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(p1: Int): Any = key(items[p1]) }
