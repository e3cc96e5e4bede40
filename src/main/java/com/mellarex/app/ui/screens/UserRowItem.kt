package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mellarex.app.data.User
import kotlinx.coroutines.CoroutineScope

// Lazy-list item for one user row in the admin user list.
internal class UserRowItem(
    private val users: List<User>, private val coroutineScope: CoroutineScope,
    private val people: MutableState<List<User>>, private val openUser: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val u = users[i]
        // The subtitle adds " · suspended" for banned users. Only the open handler is remembered;
        // personDetail runs again on every recomposition.
        PersonRow(u,
            "@${u.username}${if (u.banned) " · suspended" else ""}",
            personDetail(u, coroutineScope, people),
            remember(u) { openUserDetail(u, openUser) })
    }
}
