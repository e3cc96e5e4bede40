package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.mellarex.app.data.AdminMember
import com.mellarex.app.ui.Avatar
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T

/**
 * Row content for one member, looked up by index, so index must be within members. Tapping the row
 * hands the member to memberState through MemberTapAction.
 */
private class AdminGroupMemberItem(
    private val members: List<AdminMember>,
    private val memberState: MutableState<AdminMember?>,
    private val palette: Palette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = members[index]
        // Keyed on m so the tap action is rebuilt only when the member changes, which keeps
        // clickable stable across recompositions.
        val onTap = remember(m) { MemberTapAction(m, memberState) }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onTap)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(m.name, m.hue, m.avatar, 42.dp)
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(m.name, color = palette.text, maxLines = 1, style = T.bodyB)
                // Banned members get " · suspended" after the handle in the danger colour, e.g.
                // "@ann · suspended".
                Text(
                    "@" + m.username + if (m.banned) " · suspended" else "",
                    color = if (m.banned) palette.danger else palette.muted,
                    style = T.small,
                )
            }
            // Role badge for everyone above a plain member.
            if (m.role != "member") {
                // Every role other than "owner" is labelled "Admin", including unexpected values.
                Text(
                    if (m.role == "owner") "Owner" else "Admin",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(palette.accent.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = palette.accent, style = T.tiny,
                )
            }
        }
    }
}
