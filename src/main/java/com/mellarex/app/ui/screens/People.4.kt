package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Api
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.T
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.CoroutineScope

/** Invite sheet. Fetches an invite code for the group and builds the join link from it;
 *  on failure the error message is kept and the code is set to empty. */
@Composable
private fun InviteSheet(id: String, isOpen: Boolean, onDismiss: () -> Unit) {
    val palette = p
    val context = LocalContext.current
    val code = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf<String?>(null) }
    // Keyed on the group id, so a new id cancels any fetch still running and fetches again. The
    // fetch starts when the sheet is composed, whatever isOpen is.
    LaunchedEffect(id) {
        // On failure the code becomes "" rather than staying null, so loading and failed can be
        // told apart. An exception with no message falls back to the fixed text.
        runCatching { Api.invite(id, false).code }
            .onSuccess { setInviteCode(code, it) }
            .onFailure { setInviteFailed(failed, it.message ?: "Couldn’t get the invite link."); setInviteCode(code, "") }
    }
    // Both states show no link: a null code (still loading) and an empty code (set on failure).
    // Only a non-empty code is turned into a join link.
    val link = inviteCodeValue(code)?.takeIf { it.isNotEmpty() }?.let { "https://web.invites.example/?join=$it" }
    Sheet(onDismiss, "Invite link") {
        inviteSheetContent(link, palette, isOpen, scope, id, failed, context, code, this)
    }
}

/** Small pressable tile with an icon above a label. */
@Composable
private fun ActionTile(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = p
    // Order matters. Clipping before the background gives the card its rounded corners. Padding
    // comes last, so it sits inside the pressable area and the whole tile responds to touch.
    Column(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(palette.card)
            .press(scale = 0.92f, haptic = true, onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // No content description is needed because the label text below already names the action.
        Icon(icon, contentDescription = null, tint = palette.accent, modifier = Modifier.size(22.dp))
        Text(label, style = T.tiny, color = palette.text, modifier = Modifier.padding(top = 5.dp))
    }
}

/** Content of the edit-group sheet: name and description fields and a save button,
 *  which is enabled only while the name is not blank. */
@Composable
private fun editGroupSheetContent(
    scope: CoroutineScope,
    id: String,
    onSave: () -> Unit,
    name: MutableState<String>,
    description: MutableState<String>,
    saving: MutableState<Boolean>,
    sheet: androidx.compose.foundation.layout.ColumnScope,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Field(editGroupNameValue(name), { value -> onEditGroupNameChanged(name, value) }, "Group name", Modifier.fillMaxWidth())
        // Bigger box for the description — it's not a one-liner.
        Field(editGroupDescriptionValue(description), { value -> onEditGroupDescriptionChanged(description, value) }, "Description", Modifier.fillMaxWidth(),
            singleLine = false, minLines = 4)
        Btn("Save", onClick = { saveEditGroup(scope, saving, id, name, description, onSave) },
            modifier = Modifier.fillMaxWidth(),
            busy = editGroupSavingValue(saving),
            enabled = editGroupNameValue(name).isNotBlank())
    }
}
