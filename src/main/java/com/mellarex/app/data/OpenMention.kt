package com.mellarex.app.data

import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route

/** Tap an @mention: search for the name and open the profile whose username matches it
 *  ignoring case, or show a toast when no one matches. */
suspend fun openMention(name: String) {
    // A failed search is handled like no match, so the toast shows.
    val u = runCatching { Api.search(name) }.getOrNull()
        ?.find { it.username.equals(name, ignoreCase = true) }
    if (u == null) Repo.toast("No one is called @$name") else { Repo.ensureUser(u.id); Nav.push(Route.Profile(u.id)) }
}
