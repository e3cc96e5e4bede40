package com.mellarex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.AdminGroupRow
import com.mellarex.app.ui.Avatar
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.p
import com.mellarex.app.ui.T
import com.mellarex.app.ui.plural

@Composable
private fun InfoLine(label: String, value: String) {
    val p = p
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes the leftover width, pushing the value to the right edge.
        Text(label, color = p.muted, style = T.body, modifier = Modifier.weight(1f))
        // no overflow=Ellipsis: the value shows its full text, wrapping when wide
        Text(
            value,
            color = p.text,
            style = T.bodyB,
        )
    }
}

@Composable
private fun Stat(label: String, value: Long, modifier: Modifier = Modifier) {
    val p = p
    // count up from 0 toward the value, re-animating whenever the value changes
    val anim = remember { Animatable(0f) }
    // Later changes animate from the currently shown number, not from 0, since the running effect
    // is cancelled and the same Animatable continues. Float is exact only up to 16,777,216, so
    // larger counts may land near, not on, the value.
    LaunchedEffect(value) { anim.animateTo(value.toFloat(), Motion.soft()) }
    Column(
        modifier = modifier.clip(RoundedCornerShape(22.dp)).background(p.card).padding(16.dp)
    ) {
        // toLong truncates, so the count steps through whole numbers while animating.
        Text("${anim.value.toLong()}", color = p.text, style = T.title)
        Text(label, color = p.muted, style = T.small)
    }
}

// One row of the admin groups list: avatar, name, a lock glyph when private, and a
// "members · owner ..." subline. Tapping calls onClick.
@Composable
internal fun GroupRowItem(row: AdminGroupRow, onClick: () -> Unit) {
    val p = p
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(row.name, row.hue, row.avatar, 48.dp)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.name, color = p.text, style = T.bodyB, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (row.isPrivate) {
                    Icon(
                        Ic.lock, "Private", tint = p.muted,
                        modifier = Modifier.padding(start = 6.dp).size(14.dp),
                    )
                }
            }
            // A null owner adds nothing; owner "ana" with role "admin" appends " · owner @ana ·
            // admin" after the member count.
            val owner = row.owner?.let { " · owner @${it.username}" } ?: ""
            // a role other than plain "member" is appended to the subline
            val remote = if (row.role.isNotEmpty() && row.role != "member") " · ${row.role}" else ""
            Text(
                plural(row.members, "member") + owner + remote,
                color = p.muted, style = T.small, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(Ic.chevron, null, tint = p.faint, modifier = Modifier.size(18.dp))
    }
}
