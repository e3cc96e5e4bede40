/*
 * When invoked, builds a Profile route from the captured user's id and pushes it through Nav.
 */
package com.mellarex.app.ui.screens

import com.mellarex.app.data.User
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route

internal class ContactsProfileAction(private val u: User) : () -> Unit {
    override fun invoke() {
        Nav.push(Route.Profile(u.id))
    }
}
