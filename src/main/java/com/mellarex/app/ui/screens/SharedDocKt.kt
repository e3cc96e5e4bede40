package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.SharedDoc
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.SwitchRow
import com.mellarex.app.ui.T
import com.mellarex.app.ui.press
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the setup sheet for a shared document: its title, who may edit it,
 * when editing closes and whether the chat hears about changes.
 */
@Composable
fun ColumnScope.SharedSetupSheetContent(
    palette: Palette,
    doc: SharedDoc?,
    scope: CoroutineScope,
    message: Message?,
    onDone: () -> Unit,
    selected: SnapshotStateList<Group>,
    titleState: MutableState<String>,
    audienceState: MutableState<String>,
    group: Group?,
    membersState: State<Boolean>,
    expiryState: MutableIntState,
    notifyChatState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
) {
    // These delegates write straight into the caller's state holders, so submitSetup, which is
    // passed the same holders, reads whatever the user last entered.
    var title by titleState
    var audience by audienceState
    var expiry by expiryState
    var notifyChat by notifyChatState
    // Only read here; submitSetup receives savingState itself and is the one that changes it.
    val saving by savingState

    Column(Modifier.padding(bottom = 12.dp)) {
        com.mellarex.app.ui.Field(
            title, { title = it }, "Title",
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            Ic.pencil,
        )
        // Counts characters of the current title; "Trip" shows 4/32.
        Text(
            "${title.length}/32 · shown above the message",
            Modifier.padding(horizontal = 22.dp), palette.muted, style = T.tiny,
        )

        Spacer(Modifier.height(10.dp))
        Text(
            "Who can edit",
            Modifier.padding(horizontal = 22.dp, vertical = 4.dp),
            palette.muted, style = T.small.copy(fontWeight = FontWeight(800)),
        )
        // The first value of each triple is what gets stored in audience; "selected" must match
        // the checks on the picker and the save button below.
        listOf(
            Triple("admins", "Admins", "The owner and admins of the group"),
            Triple("all", "All members", "Everyone in the group"),
            Triple("selected", "Selected members", "Only the people you choose"),
        ).forEach { (key, label, hint) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .press { audience = key }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (audience == key) palette.accent else palette.card2),
                    contentAlignment = Alignment.Center,
                ) {
                    if (audience == key) {
                        Icon(Ic.check, null, Modifier.size(13.dp), tint = palette.accentInk)
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text(label, color = palette.text, style = T.bodyB)
                    Text(hint, color = palette.muted, style = T.small)
                }
            }
        }
        // The member picker exists only while "Selected members" is chosen.
        AnimatedVisibility(audience == "selected") {
            selectedMembers(
                group,
                selected,
                membersState,
                palette,
            )
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "Editing closes",
            Modifier.padding(horizontal = 22.dp, vertical = 4.dp),
            palette.muted,
            style = T.small.copy(fontWeight = FontWeight(800)),
        )
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // -1 matches none of the presets, so this chip stands in as the selected one; its
            // action is empty, and picking a preset replaces -1 and removes it.
            if (expiry == -1) {
                val keep = remember {
                    {
                    }
                }
                Chip("As now", true, onClick = keep)
            }
            // Values are seconds: 86400 = 24×60×60, 604800 = 7×86400 and 2592000 = 30×86400, while
            // 0 is labelled "Never".
            listOf(86400 to "24 hours", 604800 to "7 days", 2592000 to "1 month", 0 to "Never")
                .forEach { (sec, label) ->
                    val pick = remember(sec) { { expiry = sec } }
                    Chip(label, expiry == sec, onClick = pick)
                }
        }

        Spacer(Modifier.height(6.dp))
        SwitchRow(
            Ic.bell,
            "Tell the chat about changes",
            "A short note in the chat when someone edits",
            notifyChat,
            { notifyChat = it },
        )

        // With no doc yet, the button creates one. The lambda is remembered only on the plain
        // values; the state holders are read when it runs, so edits need no new lambda.
        Btn(
            if (doc == null) "Invite to edit" else "Save",
            remember(scope, doc, message, onDone) { { submitSetup(scope, savingState, doc, expiryState, message, selected, titleState, audienceState, notifyChatState, onDone) } },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            icon = Ic.group,
            saving = saving,
            enabled = title.isNotBlank() && (audience != "selected" || selected.isNotEmpty()),
        )
    }
}
