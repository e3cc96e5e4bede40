package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.clock
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press
import com.mellarex.app.ui.p

@Composable
fun SharedCard(m: Message, chat: String, group: Group?, color: Color, mine: Boolean) {
    val p = p
    // A message without a shared payload renders nothing.
    val s = m.shared ?: return
    val users by Repo.users.collectAsState()
    val editing = editingNow(m.id)
    val canEdit = canEditDoc(m, group)
    // Most recent editor first, then listed editors, then the sender, deduplicated and capped at
    // three avatars.
    val who = (listOfNotNull(s.editedBy) + s.editors + listOf(m.from)).distinct().take(3)
    Column(Modifier.widthIn(min = 230.dp).padding(start = 14.dp, end = 12.dp, top = 9.dp, bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ic.pencil, null, Modifier.size(15.dp), tint = color.copy(alpha = 0.85f))
            Spacer(Modifier.width(6.dp))
            Text(s.title, color = color, style = T.bodyB.copy(fontWeight = FontWeight(800)), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            val overlap = 14
            // Each avatar sits 14dp right of the previous, so the box is the last offset plus
            // 20dp; three avatars give 3*14+6 = 48dp, which is 28 + 20.
            Box(Modifier.height(20.dp).width((who.size * overlap + 6).dp)) {
                who.forEachIndexed { i, id ->
                    UserAvatar(users[id], 20.dp, Modifier.offset((i * overlap).dp))
                }
            }
            // Live editors take priority over the last edit, and the share line is the fallback.
            val activity = when {
                editing.isNotEmpty() -> "${names(editing)} ${if (editing.size == 1) "is" else "are"} editing…"
                s.editedBy != null && s.editedAt != null -> {
                    // Shows the first word of the name, "you" for the current user, and "someone"
                    // for an unknown id.
                    val who = if (s.editedBy == Repo.myId) "you" else users[s.editedBy]?.name?.substringBefore(' ') ?: "someone"
                    "Edited by $who · ${clock(ts(s.editedAt))}"
                }
                else -> whoText(m, group)
            }
            Text(activity, color = color.copy(alpha = 0.75f), style = T.tiny, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(6.dp))
        Text(m.text, color = color, style = T.body, maxLines = 10, overflow = TextOverflow.Ellipsis)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier
                .clip(RoundedCornerShape(50))
                .background((if (mine) Color.White else p.accent).copy(alpha = if (mine) 0.22f else 0.14f))
                .press { Nav.push(Route.SharedDoc(m.id, chat)) }
                .padding(horizontal = 16.dp, vertical = 7.dp)
            ) {
                // Both labels open the same route; only the wording follows the permission.
                val label = if (canEdit) "Edit" else "Open"
                Text(label, color = if (mine) color else p.accent, style = T.small.copy(fontWeight = FontWeight(800)))
            }
            Spacer(Modifier.weight(1f))
            // Only exactly one version is singular, so zero reads "0 versions".
            Text("${s.versions} version${if (s.versions == 1) "" else "s"}",
                color = color.copy(alpha = 0.6f), style = T.tiny)
        }
    }
}

/** You can edit if you're an editor or the sender, an admin of the group, outside groups, or when the group's docs are open. */
fun canEditDoc(m: Message, group: Group?): Boolean {
    val s = m.shared ?: return false
    val me = Repo.myId
    val isEditor = me in (s.editors + m.from)
    val byRole = group != null && group.type == "group" && me in group.admins
    // Any chat that is not of type "group", including no group at all, lets everyone edit.
    val collaborative = group == null || group.type != "group" || group.settings["docs"] == "open"
    return isEditor || byRole || collaborative
}

private fun names(ids: List<String>): String {
    val users = Repo.users.value
    val all = ids.map { users[it]?.name?.substringBefore(' ') ?: "someone" }
    return when (all.size) {
        // The card calls this only with a non-empty list, so this branch is the fallback.
        0 -> "Someone"
        1 -> all[0]
        2 -> "${all[0]} and ${all[1]}"
        else -> "${all[0]}, ${all[1]} and ${all.size - 2} more"
    }
}

private fun whoText(m: Message, group: Group?): String {
    val users = Repo.users.value
    val me = Repo.myId
    // At most three names are kept, so the "more" count here is never above one.
    val names = editors(m).take(3).map { id -> users[id]?.name?.substringBefore(' ') ?: "someone" }
    val list = when {
        names.isEmpty() -> "Shared"
        names.size == 1 -> names[0]
        names.size == 2 -> "${names[0]} and ${names[1]}"
        else -> "${names[0]}, ${names[1]} and ${names.size - 2} more"
    }
    return if (list == "Shared" || list == "You and you") "Shared" else "Shared by $list"
}

/** The last editor, then the doc's editors, then the sender, without duplicates. */
private fun editors(m: Message): List<String> {
    val s = m.shared ?: return emptyList()
    return (listOfNotNull(s.editedBy) + s.editors + m.from).distinct()
}
