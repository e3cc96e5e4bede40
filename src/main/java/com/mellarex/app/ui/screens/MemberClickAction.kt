package com.mellarex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User

private fun memberClickAction(
    uid: String,
    u: User,
    member: MutableState<User?>
): () -> Unit {
    // Clicking your own entry does nothing; only others are set into member.
    return { if (uid != Repo.myId) member.value = u }
}
