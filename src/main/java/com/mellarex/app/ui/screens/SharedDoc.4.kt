package com.mellarex.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.DocVersion
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.frosted
import com.mellarex.app.ui.press

// Member picker: every member except the current user, each row toggling its id in the selection.
@Composable
private fun AnimatedVisibilityScope.sharedSetupSheetMembers(group: Group, sel: SnapshotStateList<String>, u: State<Map<String, User>>, C: Palette) {
    Column(Modifier.padding(start = 30.dp, end = 12.dp)) {
        group.members.filter { it != Repo.myId }.forEach { id ->
            val us = u.value[id]
            val on = id in sel
            // `on` is read from `sel` during composition, so the toggle adds an id only when it is
            // absent and removes it only when present. This keeps each id in the selection at most
            // once.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).press { if (on) sel.remove(id) else sel.add(id) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(us, 32.dp)
                Spacer(Modifier.width(10.dp))
                // A member not yet in the user map shows "…" as the name and a null user for the
                // avatar, so the row still renders.
                Text(us?.name ?: "…", Modifier.weight(1f), color = p.text, style = T.body)
                Box(Modifier.size(22.dp).clip(CircleShape).background(if (on) p.accent else p.card2), contentAlignment = Alignment.Center) {
                    if (on) Icon(Ic.check, null, Modifier.size(13.dp), tint = p.accentInk)
                }
            }
        }
    }
}

// Connection status chip; the icon and its tint switch when the status is "offline".
@Composable
private fun AnimatedVisibilityScope.sharedDocStatusChip(palette: Palette, status: String, mine: MutableState<String>) {
    Row(Modifier.frosted(RoundedCornerShape(50)).padding(horizontal = 16.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the exact value "offline" in `mine` shows the warning icon in the danger tint; any
        // other value shows the check. The text comes from `status`, so the two can disagree.
        Icon(if (mine.value == "offline") Ic.wifiOff else Ic.check, null, Modifier.size(15.dp), tint = if (mine.value == "offline") palette.danger else palette.ok)
        Spacer(Modifier.width(6.dp))
        Text(status, color = palette.text, style = T.small)
    }
}

/**
 * Shows the version's annotated text with a copy action and, when allowed, a restore action.
 * Restore only sets `restore` to true and changes no text itself.
 */
@Composable
private fun ColumnScope.versionSheetContent(
    baseVersion: DocVersion?,
    palette: Palette,
    ann: AnnotatedString,
    ctx: Context,
    latest: DocVersion,
    canRestore: Boolean,
    msg: Message,
    restore: MutableState<Boolean>
) {
    Column(Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) {
        // The colour legend appears only when there is a base version to compare against.
        if (baseVersion != null) Text("Green: added · red: removed (since version ${baseVersion.n})", Modifier.padding(bottom = 8.dp), color = palette.muted, style = T.tiny)
        Text(ann, color = palette.text, style = T.body)
        Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // This copies `latest.text` as plain text, so the diff colours in `ann` are not
            // copied.
            Btn("Copy text", {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", latest.text)); Repo.toast("Copied")
            }, Modifier.weight(1f), false, icon = Ic.copy)
            // Restoring only makes sense when the version differs from the current text.
            if (canRestore && latest.text != msg.text) Btn("Restore", { restore.value = true }, Modifier.weight(1f), icon = Ic.undo)
        }
    }
}
