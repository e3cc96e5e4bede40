/*
 * Orders users by lowercased name, so "alice" and "Alice" compare as equal and "Bob" sorts after
 * "alice".
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.User

import java.util.Comparator

internal class ContactsNameComparator : Comparator<User> {
    override fun compare(
        a: User,
        b: User,
    ) = compareValues(a.name.lowercase(), b.name.lowercase())
}
