package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Api
import com.mellarex.app.data.User
import com.mellarex.app.ui.Chip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PersonActions(
    private val user: User,
    private val scope: CoroutineScope,
    private val people: MutableState<List<User>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = run {
        // Each chip's label and selected state follow the current flag, and a tap requests its
        // opposite.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Chip(
                if (user.verified) "Verified" else "Verify",
                user.verified,
                onClick = {
                    scope.launch {
                        // Only a successful update changes the list, and the verified flag comes
                        // from the server's reply.
                        runCatching { Api.adminUpdateUser(user.id, "verified" to !user.verified) }
                            .onSuccess { u ->
                                people.value = people.value.map { x ->
                                    if (x.id == user.id) x.copy(verified = u.verified) else x
                                }
                            }
                    }
                },
            )
            Chip(
                if (user.banned) "Restore" else "Suspend",
                user.banned,
                onClick = {
                    scope.launch {
                        runCatching { Api.adminUpdateUser(user.id, "banned" to !user.banned) }
                            .onSuccess {
                                // Here the banned flag is flipped locally from the captured user,
                                // not read from the reply.
                                people.value = people.value.map { x ->
                                    if (x.id == user.id) x.copy(banned = !user.banned) else x
                                }
                            }
                    }
                },
            )
        }
    }
}
