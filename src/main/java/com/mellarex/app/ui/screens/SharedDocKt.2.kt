package com.mellarex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.SharedDoc
import com.mellarex.app.data.ts
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.Toggle
import com.mellarex.app.ui.getP
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun canEditDoc(m: Message, group: Group?): Boolean {
    val shared: SharedDoc = m.shared ?: return false
    // Membership is checked before authorship, so an author who has left the group, or whose
    // message was deleted, cannot edit either.
    if (m.deleted || group == null || Repo.myId !in group.members) return false
    if (m.from == Repo.myId) return true
    // The deadline is checked after the author check, so the author can still edit after editing
    // has closed for everyone else.
    if (shared.until != null && ts(shared.until) < System.currentTimeMillis()) {
        return false
    }
    // Any value other than "all" or "selected", including a missing one, is treated as
    // admins-only. whoText below uses the same fallback.
    return when (shared.who) {
        "all" -> true
        "selected" -> Repo.myId in shared.editors
        else -> group.isAdmin(Repo.myId)
    }
}

private fun whoText(m: Message, group: Group?): String {
    val shared = m.shared ?: return ""
    // This shows "Editing closed" even to the author, although canEditDoc still lets the author
    // edit.
    if (shared.until != null && ts(shared.until) < System.currentTimeMillis()) {
        return "Editing closed"
    }
    return when (shared.who) {
        "all" -> "Everyone can edit"
        "selected" -> {
            // Editors whose user record is not loaded are skipped, so the count covers known names
            // only. Three names give "Ann and 2 others", two give "Ann and 1 other".
            val names = shared.editors.mapNotNull { Repo.users.value[it]?.name?.substringBefore(' ') }
            when {
                names.isEmpty() -> "Chosen people can edit"
                // "You and …" appears only when the viewer wrote the message, since the author can
                // always edit.
                names.size == 1 ->
                    if (m.from == Repo.myId) "You and ${names[0]} can edit" else "${names[0]} can edit"
                else -> "${names[0]} and ${names.size - 1} other${if (names.size > 2) "s" else ""} can edit"
            }
        }
        else -> "Admins can edit"
    }
}

@Composable
private fun editingNow(docId: String): List<String> {
    val all by Repo.docEditing.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The two-second tick re-runs the filter even when docEditing does not change, so a stale
    // entry drops out 7 to 9 seconds after its last timestamp.
    LaunchedEffect(Unit) { while (true) { delay(2000); now = System.currentTimeMillis() } }
    // The current user is never listed as editing, and a document with no entry yields an empty
    // list.
    return (all[docId] ?: emptyMap<String, Long>())
        .filter { (id, ts) -> id != Repo.myId && now - ts < 7000 }.keys.toList()
}

private fun names(ids: List<String>): String {
    val names = ids.mapNotNull { Repo.users.value[it]?.name?.substringBefore(' ') }
    // Four names give "Ann, Bo and 2 more". When no user is known the result is empty.
    return when (names.size) {
        0 -> ""
        1 -> names[0]
        2 -> "${names[0]} and ${names[1]}"
        else -> "${names[0]}, ${names[1]} and ${names.size - 2} more"
    }
}

@Composable
fun SharedSetupSheet(m: Message, g: Group, onDismiss: () -> Unit) {
    val p = getP()
    val doc = m.shared
    val scope = rememberCoroutineScope()
    // The default title is the first non-blank line of the message, trimmed and cut to 32
    // characters, the same cap the title field applies.
    var title by remember { mutableStateOf(doc?.title ?: m.text.lineSequence()
        .firstOrNull { it.isNotBlank() }?.trim()?.take(32) ?: "") }
    // A new share defaults to admins-only editing and to the seven-day deadline.
    var who by remember { mutableStateOf(doc?.who ?: "admins") }
    val selected = remember { mutableStateListOf<String>().apply { addAll(doc?.editors ?: emptyList()) } }
    // Seconds until editing closes: 0 means never, -1 keeps the document's existing deadline.
    var untilSeconds by remember { mutableIntStateOf(when { doc == null -> 604800; doc.until == null -> 0; else -> -1 }) }
    var notify by remember { mutableStateOf(doc?.notify ?: true) }
    var saving by remember { mutableStateOf(false) }
    val users by Repo.users.collectAsState()

    Sheet(onDismiss, if (doc == null) "Let others edit" else "Manage editing") {
        Text("EDITORS: ${g.name.uppercase()}", color = p.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)

        Text("Title", color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
        BasicTextField(
            value = title, onValueChange = { title = it.take(32) },
            textStyle = TextStyle(color = p.text, fontSize = 16.sp),
            singleLine = true, modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(p.card2).padding(12.dp)) {
                    if (title.isEmpty()) Text("Give this page a name", color = p.muted, fontSize = 16.sp)
                    inner()
                }
            })

        Text("Who can edit", color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
        val options = buildList {
            add(Triple("admins", "Admins only", "You and other group managers"))
            add(Triple("all", "Everyone in the group", "All ${g.members.size} members"))
            add(Triple("selected", "Choose people", "Pick exactly who"))
        }
        Column(Modifier.padding(top = 6.dp).clip(RoundedCornerShape(13.dp))
            .background(p.card2).border(0.5.dp, p.line, RoundedCornerShape(13.dp))) {
            options.forEachIndexed { i, (mode, name, desc) ->
                val active = who == mode
                Row(Modifier.fillMaxWidth().clickable { who = mode }
                    .background(if (active) p.accent.copy(alpha = 0.1f) else Color.Transparent)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(name, color = p.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(desc, color = p.muted, fontSize = 11.sp)
                    }
                    Icon(if (active) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
                        tint = if (active) p.accent else p.muted, modifier = Modifier.size(18.dp))
                }
                // A divider goes between rows, with none after the last one.
                if (i < options.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 14.dp)
                    .height(0.5.dp).background(p.line))
            }
        }
        if (who == "selected") {
            Column(Modifier.padding(top = 8.dp).clip(RoundedCornerShape(13.dp))
                .background(p.card2).border(0.5.dp, p.line, RoundedCornerShape(13.dp))) {
                // Inside this loop, m is a member id and shadows the message parameter. The
                // current user is left out of the list.
                g.members.filterNot { it == Repo.myId }.forEachIndexed { i, m ->
                    val on = m in selected
                    val u = users[m]
                    Row(Modifier.fillMaxWidth().clickable {
                            if (on) selected.remove(m) else selected.add(m)
                        }.padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (u != null) UserAvatar(u, 32.dp) else Box(Modifier.size(32.dp).clip(CircleShape)
                            .background(Color(0xFF2E4E78)))
                        Text(u?.name?.substringBefore(' ') ?: "…", color = p.text, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 10.dp))
                        Icon(if (on) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
                            tint = if (on) p.accent else p.muted, modifier = Modifier.size(18.dp))
                    }
                    if (i < g.members.filterNot { it == Repo.myId }.lastIndex)
                        Box(Modifier.fillMaxWidth().padding(start = 57.dp).height(0.5.dp).background(p.line))
                }
            }
        }

        Text("Editing closes", color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp, modifier = Modifier.padding(top = 16.dp))
        // Values are in seconds: 86400 is one day, 604800 is 7 × 86400 and 2592000 is 30 × 86400.
        // Zero means never.
        val durations = listOf(86400 to "In 24 hours", 604800 to "In 7 days", 2592000 to "In 30 days", 0 to "Never")
        Column(Modifier.padding(top = 6.dp).clip(RoundedCornerShape(13.dp))
            .background(p.card2).border(0.5.dp, p.line, RoundedCornerShape(13.dp))) {
            durations.forEachIndexed { i, (seconds, label) ->
                val active = untilSeconds == seconds
                Row(Modifier.fillMaxWidth().clickable { untilSeconds = seconds }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = p.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Icon(if (active) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
                        tint = if (active) p.accent else p.muted, modifier = Modifier.size(18.dp))
                }
                if (i < durations.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 14.dp)
                    .height(0.5.dp).background(p.line))
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Announce edits in the chat", color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("Drop a small note when a version is saved", color = p.muted, fontSize = 11.sp)
            }
            Toggle(notify, onChange = { notify = it })
        }

        Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Box(Modifier.weight(1f).clip(RoundedCornerShape(100.dp)).border(1.dp, p.line,
                RoundedCornerShape(100.dp)).clickable(onClick = onDismiss).padding(vertical = 12.dp),
                contentAlignment = Alignment.Center) {
                Text("Cancel", color = p.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f).clip(RoundedCornerShape(100.dp))
                .background(if (saving) p.card2 else p.accent).clickable(enabled = !saving) {
                    saving = true
                    scope.launch {
                        val r = Repo.call("share_as_doc", mapOf(
                            "id" to m.id, "title" to title, "who" to who,
                            "editors" to if (who == "selected") selected.toList() else emptyList<String>(),
                            "untilSeconds" to untilSeconds, "notify" to notify))
                        // On a null result the sheet stays open and saving is reset, so the same
                        // choices can be submitted again.
                        if (r != null) { Repo.refreshGroup(m.conversation); onDismiss() }
                        saving = false
                    }
                }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                Text(if (saving) "Opening…" else if (doc == null) "Open for editing" else "Save",
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
