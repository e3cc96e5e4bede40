/*
 * Renders one row of a lazy list of group members, where each row index selects a user id from
 * items. The row calls Repo.ensureUser for that id, then reads the user from the observed users
 * map and shows a PersonRow with a role badge and a click action. Clicking another member's row
 * stores that user in memberDelegate.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Group
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T

internal class GroupInfoItem(
    private val items: List<String>,
    private val usersDelegate: State<Map<String, User>>,
    private val group: Group,
    private val palette: Palette,
    private val memberDelegate: MutableState<User?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        Repo.ensureUser(id)
        // Renders nothing until the map holds this id; reading the State lets a later map update
        // recompose the row.
        val u = usersDelegate.value[id] ?: return
        // The click lambda is remembered per id and user, so it is rebuilt only when either
        // changes.
        PersonRow(
            u, if (id == Repo.myId) "You" else null, 
            { GroupRoleBadge(id, group, palette) }, remember(id, u) { memberClickAction(id, u, memberDelegate) }
        )
    }
}

@Composable
private fun GroupRoleBadge(uid: String, g: Group, p: Palette) {
    // Owner is checked first, so an owner also listed in admins shows "Owner".
    val role = when (uid) { g.owner -> "Owner"; in g.admins -> "Admin"; else -> null }
    if (role != null)
        Text(
            role,
            Modifier.clip(RoundedCornerShape(8.dp)).background(p.accent.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = p.accent, style = T.tiny
        )
}

private fun memberClickAction(
    uid: String,
    u: User,
    member: MutableState<User?>
): () -> Unit {
    // Clicking your own row does nothing.
    return { if (uid != Repo.myId) member.value = u }
}
