/*
 * Maps a list index to the key computed for the user at that position.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.User

class WebContactsKeyLookup(
    private val key: (User) -> Any,
    private val items: List<User>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
