package com.mellarex.app.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.Group
import com.mellarex.app.ui.GroupAvatar
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.T
import com.mellarex.app.ui.plural
import com.mellarex.app.ui.press

// List items of the group info screen: the header with the name, member count, about text and
// action tiles, and the members row with the add button.
private fun LazyListScope.groupInfoHeaderItems(
    group: Group,
    t: Palette,
    isAdmin: Boolean,
    mine: Boolean,
    launcher: ManagedActivityResultLauncher<String, *>,
    gid: String,
    showInvite: MutableState<Boolean>,
) {
    item {
        // Admins can pick a new group picture from the avatar.
        Hero {
            AvatarPickerTarget(
                currentUri = group.avatar,
                canEdit = isAdmin,
                onChange = { launcher.launch("image/*") },
                size = 96.dp,
                shape = Shapes.SquircleXl,
            ) {
                GroupAvatar(group, size = 96.dp)
            }
        }
        Text(
            group.name,
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp),
            color = t.text,
            textAlign = TextAlign.Center,
            style = T.title,
        )
        Text(
            "Group · " + plural(group.members.size, "member"),
            Modifier.fillMaxWidth(),
            color = t.muted,
            textAlign = TextAlign.Center,
            style = T.body,
        )
        // A blank or whitespace-only about text is left out, so its padding leaves no empty gap.
        if (group.about.isNotBlank()) {
            Text(
                group.about,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp, vertical = 10.dp),
                color = t.text,
                textAlign = TextAlign.Center,
                style = T.body,
            )
        }

        Row(Modifier.padding(horizontal = 14.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ActionTile(Ic.chat, "Chat", Modifier.weight(1f)) { Nav.openChat(gid) }
            // The join runs as the block handed to Perms.forCall, and both calls get the same
            // video flag, false here and true for video.
            ActionTile(Ic.phone, "Voice", Modifier.weight(1f)) { Perms.forCall(false) { GroupCalls.join(gid, false) } }
            ActionTile(Ic.video, "Video", Modifier.weight(1f)) { Perms.forCall(true) { GroupCalls.join(gid, true) } }
            // Only admins get the Invite tile. With weight 1f every tile takes an equal share of
            // the row, three or four tiles.
            if (isAdmin) ActionTile(Ic.qr, "Invite", Modifier.weight(1f)) { showInvite.value = true }
        }
    }
    item {
        Row(Modifier.fillMaxWidth().padding(end = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Members", Modifier.weight(1f))
            // The add button shows only for the owner's own group and only below 100 members, so
            // it is hidden once the list reaches 100.
            if (mine && group.members.size < 100) {
                // The top padding sits before press, so it stays outside the touch area, while the
                // inner 8dp widens the tap target around the text.
                Text(
                    "+ Add",
                    Modifier.padding(top = 14.dp).press { Nav.push(Route.AddMembers(gid)) }.padding(8.dp),
                    color = t.accent, style = T.bodyB,
                )
            }
        }
    }
}
