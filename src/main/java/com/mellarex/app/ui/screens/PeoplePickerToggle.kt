/*
 * Flips a user's id in picked, removing it when on and otherwise adding it.
 */
package com.mellarex.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mellarex.app.data.User

private class PeoplePickerToggle(
    private val on: Boolean,
    private val picked: SnapshotStateList<String>,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        // remove drops only the first matching id.
        if (on) picked.remove(user.id) else picked.add(user.id)
    }
}
