package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.mellarex.app.data.Group
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Palette

internal class GroupInfoItem(
    private val items: List<String>,
    private val usersDelegate: State<Map<String, User>>,
    private val group: Group,
    private val palette: Palette,
    private val memberDelegate: MutableState<Boolean>
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        Repo.ensureUser(id)
        // Until this user is in the map the row draws nothing; reading the State recomposes once
        // it arrives.
        val u = usersDelegate.value[id] ?: return
        // Keyed on id and u, so a changed user gets a fresh toggle.
        PersonRow(
            u, if (id == Repo.myId) "You" else null, 
            memberDetails(
                id, group, palette
            ), remember(id, u) { MemberToggle(id, u, memberDelegate) }
        )
    }
}
