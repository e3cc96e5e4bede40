/*
 * Maps a list index to the content type of the user at that position in items.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.User

class WebContactsContentTypeLookup(
    private val contentType: (User) -> Any?,
    private val items: List<User>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
