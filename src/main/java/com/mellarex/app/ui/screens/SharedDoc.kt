/*
 * Shows a chat message as a jointly edited page: a card in the chat, a full-screen editor, a sheet
 * that sets who may edit and until when, and a version history with word-level differences. The
 * settings travel in Message.shared, which canEditDoc turns into a permission and whoText into a
 * one-line summary. editingNow reads Repo.docEditing to list others who pinged recently. The
 * editor keeps its own draft, the last saved text and the revision in remembered state, so edits
 * from others merge in only when the draft is clean and idle, while local edits autosave through
 * Api.saveDoc after a pause. Past versions come from Api.docVersions, and wordDiff marks what each
 * one changed.
 */
package com.mellarex.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Api
import com.mellarex.app.data.DocVersion
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.SharedDoc
import com.mellarex.app.data.User
import com.mellarex.app.data.clock
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.SwitchRow
import com.mellarex.app.ui.T
import com.mellarex.app.ui.Toggle
import com.mellarex.app.ui.TypingDots
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.frosted
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat bubble body for a message that carries shared settings. The activity line prefers people
 * editing right now, then the last recorded edit, and falls back to the permission summary from
 * whoText.
 */
@Composable
fun SharedCard(m: Message, chat: String, group: Group?, color: Color, mine: Boolean) {
    val p = p
    // A message without shared settings renders nothing here.
    val s = m.shared ?: return
    val users by Repo.users.collectAsState()
    val editing = editingNow(m.id)
    val canEdit = canEditDoc(m, group)
    // Up to three faces: the last editor first, then the listed editors, then the sender, with
    // repeats removed. For example, editedBy=u2, editors=[u2,u3] and from=u1 give [u2,u3,u1].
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
            // Each avatar sits 14 dp right of the previous one, so they overlap. The box is sized
            // to the last avatar's start plus 6 dp: three avatars give 3*14+6 = 48 dp, which is
            // where the third one, at offset 28 with a 20 dp width, ends.
            Box(Modifier.height(20.dp).width((who.size * overlap + 6).dp)) {
                who.forEachIndexed { i, id ->
                    UserAvatar(users[id], 20.dp, Modifier.offset((i * overlap).dp))
                }
            }
            val activity = when {
                // The verb follows the count, and names() shortens three or more ids to two names
                // plus a count.
                editing.isNotEmpty() -> "${names(editing)} ${if (editing.size == 1) "is" else "are"} editing…"
                s.editedBy != null && s.editedAt != null -> {
                    // This shadows the outer who list. Only the first word of the editor's name is
                    // used, and an editor with no loaded user record reads "someone".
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
            // Both labels push the same route; the editor screen decides on its own whether the
            // text is editable.
            Box(Modifier
                .clip(RoundedCornerShape(50))
                .background((if (mine) Color.White else p.accent).copy(alpha = if (mine) 0.22f else 0.14f))
                .press { Nav.push(Route.SharedDoc(m.id, chat)) }
                .padding(horizontal = 16.dp, vertical = 7.dp)
            ) {
                val label = if (canEdit) "Edit" else "Open"
                Text(label, color = if (mine) color else p.accent, style = T.small.copy(fontWeight = FontWeight(800)))
            }
            Spacer(Modifier.weight(1f))
            // The singular is used only for exactly one; zero versions prints "0 versions".
            Text("${s.versions} version${if (s.versions == 1) "" else "s"}",
                color = color.copy(alpha = 0.6f), style = T.tiny)
        }
    }
}

/**
 * Joins first names for a status line. 0 ids give "Someone", 1 gives the name, 2 give "A and B",
 * and more give "A, B and N more", so five ids read "A, B and 3 more". Ids with no loaded user
 * read "someone".
 */
private fun names(ids: List<String>): String {
    val users = Repo.users.value
    val all = ids.map { users[it]?.name?.substringBefore(' ') ?: "someone" }
    return when (all.size) {
        0 -> "Someone"
        1 -> all[0]
        2 -> "${all[0]} and ${all[1]}"
        else -> "${all[0]}, ${all[1]} and ${all.size - 2} more"
    }
}

/**
 * Decides whether the current user may edit, checking in order. Not shared, deleted, no group, or
 * not a member of the group gives false. The sender gives true. A passed deadline gives false.
 * Otherwise the who mode decides: "all" lets everyone edit, "selected" only listed editors, and
 * any other value only group admins.
 */
fun canEditDoc(m: Message, group: Group?): Boolean {
    val shared: SharedDoc = m.shared ?: return false
    if (m.deleted || group == null || Repo.myId !in group.members) return false
    // The sender is checked before the deadline, so the sender can still edit after editing has
    // closed for everyone else.
    if (m.from == Repo.myId) return true
    // ts turns the stored deadline into epoch milliseconds, which are compared with the device
    // clock; a device clock that is off shifts the cut-off by the same amount.
    if (shared.until != null && ts(shared.until) < System.currentTimeMillis()) {
        return false
    }
    // Every mode other than "all" and "selected", "admins" included, falls through to the admin
    // check.
    return when (shared.who) {
        "all" -> true
        "selected" -> Repo.myId in shared.editors
        else -> group.isAdmin(Repo.myId)
    }
}

/**
 * One-line summary of who may edit, used on the card and in the editor header. A passed deadline
 * overrides the mode. In "selected" mode, editors whose user record is not loaded are skipped, so
 * the counts cover only known names. [A] gives "A can edit", or "You and A can edit" when the
 * viewer is the sender; [A,B] gives "A and 1 other can edit"; [A,B,C] gives "A and 2 others can
 * edit".
 */
private fun whoText(m: Message, group: Group?): String {
    val shared = m.shared ?: return ""
    if (shared.until != null && ts(shared.until) < System.currentTimeMillis()) {
        return "Editing closed"
    }
    return when (shared.who) {
        "all" -> "Everyone can edit"
        "selected" -> {
            val names = shared.editors.mapNotNull { Repo.users.value[it]?.name?.substringBefore(' ') }
            when {
                // Reached both when no editors are listed and when none of the listed editors is
                // loaded yet.
                names.isEmpty() -> "Chosen people can edit"
                names.size == 1 ->
                    if (m.from == Repo.myId) "You and ${names[0]} can edit" else "${names[0]} can edit"
                else -> "${names[0]} and ${names.size - 1} other${if (names.size > 2) "s" else ""} can edit"
            }
        }
        else -> "Admins can edit"
    }
}

/**
 * Returns the ids of other users whose last editing ping for docId is under 7000 ms old.
 * docEditing maps a document id to user ids and timestamps. The 2 s ticker recomposes even when no
 * new ping arrives, so stale entries drop out. A ping at t=10000 still shows at now=16000 and is
 * gone at the first tick from 17000 on.
 */
@Composable
private fun editingNow(docId: String): List<String> {
    val all by Repo.docEditing.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop lives as long as this composable: leaving composition cancels the effect at its
    // next delay.
    LaunchedEffect(Unit) { while (true) { delay(2000); now = System.currentTimeMillis() } }
    return (all[docId] ?: emptyMap<String, Long>())
        .filter { (id, ts) -> id != Repo.myId && now - ts < 7000 }.keys.toList()
}

/**
 * Sheet that either opens a message for editing or changes an existing share. Each choice lives in
 * its own remembered state holder, and submitSetup receives those holders, not copies of their
 * values. Initial values come from the existing settings or, for a new share, from defaults.
 */
@Composable
fun SharedSetupSheet(m: Message, g: Group, onDismiss: () -> Unit) {
    val p = p
    val doc = m.shared
    val scope = rememberCoroutineScope()
    // A new share takes the first non-blank line of the message as its title, trimmed and cut to
    // 32 characters; the text "\n  Trip plan  \nday 1" gives "Trip plan". An empty message gives
    // an empty title.
    val titleState = remember { mutableStateOf(doc?.title ?: m.text.lineSequence()
        .firstOrNull { it.isNotBlank() }?.trim()?.take(32) ?: "") }
    var title by titleState
    // A new share starts in "admins" mode.
    val whoState = remember { mutableStateOf(doc?.who ?: "admins") }
    var who by whoState
    val selected = remember { mutableStateListOf<String>().apply { addAll(doc?.editors ?: emptyList()) } }
    // Seconds until editing closes: 0 means never, -1 keeps the document's existing deadline.
    val untilState = remember { mutableIntStateOf(when { doc == null -> 604800; doc.until == null -> 0; else -> -1 }) }
    var untilSeconds by untilState
    // The chat note is on by default when there is no existing share.
    val notifyState = remember { mutableStateOf(doc?.notify ?: true) }
    var notify by notifyState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val users by Repo.users.collectAsState()

    Sheet(onDismiss, if (doc == null) "Let others edit" else "Manage editing") {
        Text("EDITORS: ${g.name.uppercase()}", color = p.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)

        Text("Title", color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
        // The 32-character cap is applied on every change, so pasted text is cut short rather than
        // refused.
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
        // Each entry is (mode stored in who, label, description). The mode strings are the ones
        // canEditDoc and whoText match against.
        val options = buildList {
            add(Triple("admins", "Admins only", "You and other group managers"))
            add(Triple("all", "Everyone in the group", "All ${g.members.size} members"))
            add(Triple("selected", "Choose people", "Pick exactly who"))
        }
        Column(Modifier.padding(top = 6.dp).clip(RoundedCornerShape(13.dp))
            .background(p.card2).border(0.5.dp, p.line, RoundedCornerShape(13.dp))) {
            options.forEachIndexed { i, (mode, name, desc) ->
                val active = who == mode
                // Tapping a row only changes who; the member list below appears as soon as who
                // becomes "selected".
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
                // A hairline divider goes between rows but not after the last one.
                if (i < options.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 14.dp)
                    .height(0.5.dp).background(p.line))
            }
        }
        if (who == "selected") {
            Column(Modifier.padding(top = 8.dp).clip(RoundedCornerShape(13.dp))
                .background(p.card2).border(0.5.dp, p.line, RoundedCornerShape(13.dp))) {
                // The current user is left out of the picker, so only other members can be ticked
                // here.
                g.members.filterNot { it == Repo.myId }.forEachIndexed { i, m ->
                    val on = m in selected
                    val u = users[m]
                    Row(Modifier.fillMaxWidth().clickable {
                            // Toggling the snapshot list recomposes the row with the new tick
                            // state.
                            if (on) selected.remove(m) else selected.add(m)
                        }.padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A member whose user record has not loaded gets a plain placeholder
                        // circle in place of an avatar.
                        if (u != null) UserAvatar(u, 32.dp) else Box(Modifier.size(32.dp).clip(CircleShape)
                            .background(Color(0xFF2E4E78)))
                        Text(u?.name?.substringBefore(' ') ?: "…", color = p.text, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 10.dp))
                        Icon(if (on) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
                            tint = if (on) p.accent else p.muted, modifier = Modifier.size(18.dp))
                    }
                    // Filters the members again to find the last row, so the last member gets no
                    // divider.
                    if (i < g.members.filterNot { it == Repo.myId }.lastIndex)
                        Box(Modifier.fillMaxWidth().padding(start = 57.dp).height(0.5.dp).background(p.line))
                }
            }
        }

        Text("Editing closes", color = p.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp, modifier = Modifier.padding(top = 16.dp))
        // Durations in seconds: 86400 is 24 hours, 604800 is 7 days, 2592000 is 30 days and 0
        // means never. While untilSeconds is -1, the "keep the existing deadline" value, none of
        // these rows is ticked.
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
            // Taps are ignored while a save is running; submitSetup raises the saving flag itself
            // and does nothing when there is no message.
            Box(Modifier.weight(1f).clip(RoundedCornerShape(100.dp))
                .background(if (saving) p.card2 else p.accent).clickable(enabled = !saving) {
                    // On a failure the sheet stays open and saving is reset, so the same choices
                    // can be submitted again.
                    submitSetup(scope, savingState, doc, untilState, m, selected, titleState, whoState, notifyState, onDismiss)
                }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                // The button label follows the same saving flag, so it switches as soon as
                // submitSetup sets it.
                Text(if (saving) "Opening…" else if (doc == null) "Open for editing" else "Save",
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Full-screen editor for a shared message. The message is looked up live from Repo.msgs, so
 * changes made by others arrive through recomposition. Local state holds the draft, savedText (the
 * last text known to match the server) and rev. Several effects cooperate: an inbound merge, a
 * debounced autosave, an offline retry with status cleanup, and an editing ping. A dispose effect
 * flushes the last draft. Users without edit rights get plain text.
 */
@Composable
fun SharedDocScreen(id: String, chat: String) {
    val p = p
    val ctx = LocalContext.current
    val msgsMap by Repo.msgs.collectAsState()
    val groups by Repo.groups.collectAsState()
    val message = msgsMap[chat]?.firstOrNull { it.id == id }
    val group = groups[chat]
    val scope = rememberCoroutineScope()
    // If the message disappears or stops being shared while the screen is open, a notice with a
    // Back button replaces the editor.
    if (message == null || message.shared == null) {
        Box(Modifier.fillMaxSize().background(p.bg), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("This message isn’t shared any more.", color = p.muted, style = T.body)
                Spacer(Modifier.height(12.dp))
                Btn("Back", { Nav.pop() }, Modifier, false)
            }
        }
        return
    }
    val d = message.shared
    val canEdit = canEditDoc(message, group)
    // The caret starts at the end of the text.
    val textState = remember { mutableStateOf(TextFieldValue(message.text, TextRange(message.text.length))) }
    var text by textState
    // rev is the revision the draft is based on, and every save sends it along with the text.
    val revState = remember { mutableIntStateOf(d.rev) }
    var rev by revState
    val savedState = remember { mutableStateOf(message.text) }
    var savedText by savedState
    // Time of the last keystroke in epoch milliseconds; 0 means nothing has been typed on this
    // screen yet.
    var lastType by remember { mutableLongStateOf(0L) }
    var status by remember { mutableStateOf("hint") } // "" | saving | saved | offline | hint
    var showVersions by remember { mutableStateOf(false) }
    // The version to show and the one before it, used for the diff; null hides the version sheet.
    var restorePair by remember { mutableStateOf<Pair<DocVersion, DocVersion?>?>(null) }
    val typing = editingNow(id)

    // Pull in edits from others without clobbering a dirty local draft.
    LaunchedEffect(message.text, d.rev, lastType, savedText) {
        // A keystroke within the last 1500 ms counts as active drafting, so the incoming text
        // waits until that window has passed.
        val wait = 1500 - (System.currentTimeMillis() - lastType)
        // Each keystroke changes lastType and restarts this effect, so typing keeps pushing the
        // merge back. With the last key 500 ms ago, wait is 1000 and the merge runs after 1001 ms.
        // With lastType 0, wait is far below zero and the check runs at once.
        if (wait >= 0) delay(wait + 1)
        // The merge happens only when the server is ahead and the draft holds no unsaved edits; a
        // dirty draft is left untouched.
        if (d.rev > rev && text.text == savedText) {
            // The caret keeps its offset but is clamped to the incoming length, so a caret at 40
            // in a 30-character incoming text moves to 30.
            val caret = text.selection.start.coerceAtMost(message.text.length)
            text = TextFieldValue(message.text, TextRange(caret))
            savedText = message.text
            rev = d.rev
        }
    }

    // Debounced autosave.
    LaunchedEffect(text.text) {
        // Nothing is sent for readers, for text equal to the saved baseline, or by this effect for
        // a blank page.
        if (!canEdit || text.text == savedText || text.text.isBlank()) return@LaunchedEffect
        // Each change to the draft cancels the previous wait, so a save goes out only after 900 ms
        // without typing.
        delay(900)
        // The text is read after the wait, so the request carries the draft as it stood once
        // typing paused.
        val value = text.text
        status = "saving"
        // NonCancellable lets a request that has started finish and update state, even if the next
        // keystroke restarts this effect meanwhile.
        withContext(NonCancellable) {
            runCatching { Api.saveDoc(id, value, rev) }.onSuccess { m ->
                savedText = m.text; rev = m.shared?.rev ?: rev
                // If the server returned different text and the user has not typed since the
                // request, the draft takes the server's text; otherwise the newer draft stays and
                // remains unsaved.
                if (m.text != value && text.text == value) {
                    text = TextFieldValue(m.text, TextRange(text.selection.start.coerceAtMost(m.text.length)))
                }
                status = "saved"
            }.onFailure { status = "offline" }
        }
    }

    // Retry saving after going offline.
    LaunchedEffect(status) {
        // Status changes restart this effect. Each failed retry sets "offline" again after
        // "saving", which restarts the wait, so retries repeat roughly every 4 s until one
        // succeeds or the screen goes away.
        if (status == "offline") {
            delay(4000)
            if (text.text != savedText) text = text.copy()
            status = "saving"
            withContext(NonCancellable) {
                runCatching { Api.saveDoc(id, text.text, rev) }.onSuccess { m ->
                    savedText = m.text; rev = m.shared?.rev ?: rev; status = "saved"
                }.onFailure { status = "offline" }
            }
        }

        // First-open hint, then quiet.
        if (status == "hint" || status == "saved") {
            // "hint" and "saved" fade after 2.2 s. The recheck keeps a status that changed during
            // the wait.
            delay(2200)
            if (status == "hint" || status == "saved") status = ""
        }
    }

    // Let others know you are editing.
    LaunchedEffect(lastType) {
        // Runs on every keystroke, so each key press sends a ping. The check skips the initial 0,
        // so merely opening the screen sends none.
        if (lastType > 0) Repo.sendDocEditing(id)
    }
    // Flush any unsaved edit if the user leaves the screen.
    DisposableEffect(Unit) {
        // The composition scope is already cancelled here, so the final save runs in Repo.scope,
        // and a failure is dropped silently.
        SharedDocOnDispose(canEdit, textState, savedState, id, revState)
    }

    Box(Modifier.fillMaxSize().background(p.bg), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding(),
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Leaving through Close disposes the screen, which triggers the flush of any
                // unsaved draft.
                IconBtn(Ic.close, { Nav.pop() }, contentDescription = "Close")
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(p.accent.copy(alpha = 0.14f))
                        .press { showVersions = true }.padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Ic.clock, null, Modifier.size(15.dp), tint = p.accent)
                    Spacer(Modifier.width(5.dp))
                    // The badge shows the version count from the shared settings, and tapping it
                    // opens the history.
                    Text(d.versions.toString(), color = p.accent, style = T.small.copy(fontWeight = FontWeight(800)))
                }
            }

            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(d.title, color = p.text, style = T.title.copy(fontWeight = FontWeight(800)),
                    maxLines = 2)
                Row(Modifier.padding(top = 4.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (typing.isEmpty()) {
                        // With nobody else typing, the header joins the last edit time, the
                        // permission summary and, for readers, a read-only note.
                        val whoFrom = (if (d.editedAt != null) "Last edit ${shortTime(ts(d.editedAt))} · " else "") +
                            whoText(message, group) + (if (canEdit) "" else " · you can read it")
                        Text(whoFrom, color = p.muted, style = T.small)
                    } else {
                        TypingDots(p.accent, 4.dp); Spacer(Modifier.width(6.dp))
                        Text("${names(typing)} ${if (typing.size == 1) "is" else "are"} editing",
                            color = p.accent, style = T.small)
                    }
                }
            }

            // Only the body scrolls. The 120 dp bottom padding keeps the last lines clear of the
            // floating status pill.
            Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                if (canEdit) {
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it; lastType = System.currentTimeMillis() },
                        modifier = Modifier.fillMaxWidth().padding(bottom = 120.dp),
                        textStyle = T.body.copy(color = p.text),
                        cursorBrush = SolidColor(p.accent)
                    )
                } else {
                    Text(message.text, modifier = Modifier.padding(bottom = 120.dp), color = p.text, style = T.body)
                }
            }
        }

        // status pill, hovering above the bottom
        val pill = when (status) {
            "hint" -> "Changes save automatically"
            "saving" -> "Saving…"
            "saved" -> "Saved"
            "offline" -> "You’re offline · will save when back"
            else -> ""
        }
        // The pill shows only to editors, and only while status maps to a message; the empty
        // status hides it with a fade and a slide.
        AnimatedVisibility(
            visible = pill.isNotEmpty() && canEdit, modifier = Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding().imePadding().padding(bottom = 18.dp),
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 2 })
        ) {
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(p.text.copy(alpha = 0.78f))
                    .border(1.dp, p.line, RoundedCornerShape(50))
                    .then(if (status == "offline") Modifier.press {
                        // While offline the pill is tappable and saves at once, without the 4 s
                        // wait. The request runs in the screen scope, not NonCancellable.
                        status = "saving"
                        scope.launch {
                            runCatching { Api.saveDoc(id, text.text, rev) }.onSuccess { m ->
                                savedText = m.text; rev = m.shared?.rev ?: rev; status = "saved"
                            }.onFailure { status = "offline" }
                        }
                    } else Modifier)
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (status == "saving") {
                        CircularProgressIndicator(Modifier.size(11.dp), strokeWidth = 1.5.dp, color = p.bg)
                    } else {
                        Icon(if (status == "offline") Ic.offline else Ic.check, null, Modifier.size(12.dp), tint = p.bg)
                    }
                    Spacer(Modifier.width(6.dp))
                    // The retry hint is appended only in the offline state, the only state where
                    // the pill reacts to taps.
                    Text(
                        pill + if (status == "offline") " · tap to retry" else "",
                        color = p.bg, style = T.small
                    )
                }
            }
        }
    }

    if (showVersions) {
        // Picking a version closes the list and opens that version's sheet together with the one
        // before it.
        VersionsSheet(message, onDismiss = { showVersions = false }, onPick = { a, b -> showVersions = false; restorePair = a to b })
    }

    val rp = restorePair
    if (rp != null) {
        val (a, b) = rp
        // canEdit is what allows the Restore button inside the version sheet.
        VersionSheet(message, a, b, canEdit, ctx, onDismiss = { restorePair = null }) {
            scope.launch {
                // The sheet is closed before the restore starts, so the editor is visible while it
                // runs.
                restorePair = null
                restoreVersion(id, a, textState, savedState, revState)
            }
        }
    }
}

/**
 * Loads the version list when the sheet opens, and again whenever the document's revision changes
 * while it is open. A failed load becomes an empty list, not an error. Until the first load
 * finishes, versions is null, which the content shows as a spinner.
 */
@Composable
private fun VersionsSheet(message: Message, onDismiss: () -> Unit, onPick: (DocVersion, DocVersion?) -> Unit) {
  val palette = p
  val users = Repo.users.collectAsState()
  val versionsState = remember { mutableStateOf<List<DocVersion>?>(null) }
  var versions by versionsState
  LaunchedEffect(message.id, message.shared?.rev) {
    versions = runCatching { Api.docVersions(message.id) }.getOrDefault(emptyList())
  }
  Sheet(
    onDismiss,
    "Versions",
    content = {
      VersionsSheetContent(versions, palette, onPick, users.value)
    },
  )
}

/** One past version, read-only, and restorable. */
@Composable
private fun VersionSheet(
  message: Message,
  version: DocVersion,
  prev: DocVersion?,
  legacy: Boolean,
  context: Context,
  onDismiss: () -> Unit,
  onRestore: () -> Unit,
) {
  val palette = p
  val restoreState = remember { mutableStateOf(false) }
  var askRestore by restoreState
  // Delta against the previous version, by words: removed text struck out, added
  // text highlighted, kept words unstyled.
  val body = remember(version.n, prev?.n) {
    // A version with nothing before it is shown as plain text with no markup.
    if (prev == null) {
      androidx.compose.ui.text.AnnotatedString(version.text)
    } else {
      buildAnnotatedString {
        // Ops come from wordDiff: -1 removed, 1 added, anything else kept as is.
        wordDiff(prev.text, version.text).forEach { (op, s) ->
          when (op) {
            -1 -> withStyle(
              SpanStyle(
                color = palette.danger,
                textDecoration = TextDecoration.LineThrough,
              ),
            ) { append(s) }
            1 -> withStyle(
              SpanStyle(
                color = palette.text,
                background = palette.ok.copy(alpha = 0.22f),
              ),
            ) { append(s) }
            else -> append(s)
          }
        }
      }
    }
  }
  // The sheet title uses the version's own number, not its position in the list.
  Sheet(
    onDismiss,
    "Version ${version.n}",
    content = {
      versionSheetContent(prev, palette, body, context, version, legacy, message, restoreState)
    },
  )
  // Restore first asks for confirmation, and confirming calls onRestore, which the editor uses to
  // close this sheet and restore the text.
  if (askRestore) {
    Confirm(
      title = "Restore version ${version.n}?",
      body = "Its text becomes the current one. Nothing is lost: it's saved as a new version.",
      action = "Restore",
      danger = false,
      onDismiss = { askRestore = false },
      onConfirm = { onRestore() },
    )
  }
}

/**
 * Word-granularity diff: a list of (op, text) with op -1 = removed, 0 = kept,
 * 1 = added. Tokens are maximal runs of whitespace and of non-whitespace, so the
 * runs rejoin seamlessly: the parts concatenate back to each text exactly.
 */
fun wordDiff(old: String, new: String): List<Pair<Int, String>> {
  // The alternation puts every character into exactly one token, either a run of whitespace or a
  // run of other characters. For example, "a  b" splits into ["a", "  ", "b"].
  val tokenRe = Regex("""\s+|[^\s]+""")
  val a = tokenRe.findAll(old).map { it.value }.toList()
  val b = tokenRe.findAll(new).map { it.value }.toList()
  // LCS table, rolled from the end: dp[i][j] = longest common subsequence of a[i..], b[j..].
  // The cap keeps the table ≤ ~1.5M cells; over it, degrade to a whole-text delete
  // plus insert.
  if (a.size.toLong() * b.size > 1_500_000) return listOf(-1 to old, 1 to new)
  // One extra row and column, left at 0, give the base case: a common subsequence with an empty
  // tail has length 0.
  val dp = Array(a.size + 1) { IntArray(b.size + 1) }
  // Filling from the bottom-right means dp[i+1][j], dp[i][j+1] and dp[i+1][j+1] are ready before
  // dp[i][j] needs them.
  for (i in a.size - 1 downTo 0) for (j in b.size - 1 downTo 0) {
    dp[i][j] = if (a[i] == b[j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
  }
  val result = ArrayList<Pair<Int, String>>()
  // Coalesce adjacent runs of the same op.
  fun emit(op: Int, s: String) {
    // Merges into the previous entry when the op matches, so removing "x", " " and "y" in a row
    // gives a single (-1, "x y").
    if (result.isNotEmpty() && result.last().first == op) {
      result[result.lastIndex] = op to (result.last().second + s)
    } else {
      result.add(op to s)
    }
  }
  var i = 0
  var j = 0
  // Walks forward through the table. Equal tokens are kept. Otherwise an old token is removed when
  // that leaves at least as long a common tail, and a new token is added when it does not. Ties
  // favour removal, so "cat" to "dog" gives [(-1,"cat"), (1,"dog")], the removal first.
  while (i < a.size && j < b.size) {
    if (a[i] == b[j]) {
      emit(0, a[i]); i++; j++
    } else if (dp[i + 1][j] >= dp[i][j + 1]) {
      emit(-1, a[i]); i++
    } else {
      emit(1, b[j]); j++
    }
  }
  // Whatever is left on one side becomes pure removals or additions. An empty old text gives the
  // single entry (1, new), and two empty texts give an empty list.
  while (i < a.size) emit(-1, a[i++])
  while (j < b.size) emit(1, b[j++])
  return result
}

/** Version history sheet content: a spinner while loading, else one row per version. */
@Composable
private fun ColumnScope.VersionsSheetContent(
    vs: List<DocVersion>?,
    p: Palette,
    onPickVersion: (DocVersion, DocVersion?) -> Unit,
    userById: Map<String, User>,
) {
    // null means the list is still loading. An empty list, including the result of a failed load,
    // renders an empty column.
    if (vs == null) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Spinner(p.accent, 26.dp)
        }
        return
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(bottom = 12.dp),
    ) {
        // Each row is paired with the entry after it, so the list is taken as newest first and its
        // last entry counts as the original.
        for (idx in vs.indices) {
            val v = vs[idx]
            // Diff is computed between this version and the one older (idx+1).
            val older = vs.getOrNull(idx + 1)
            // The count is of merged runs, not of words: "cat" to "dog" counts 2, one removed run
            // and one added run. It is remembered per version and base text, so recomposition does
            // not rebuild the table.
            val changeCount = remember(v.n, v.text, older?.text) {
                if (older == null) 0
                else wordDiff(older.text, v.text).count { (k, _) -> k != 0 }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().press(
                    onClick = { onPickVersion(v, older) },
                ).padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                // Icon for the kind of version
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(p.accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A restored version gets the undo icon, the original the pencil, and every
                    // other version the clock.
                    Icon(
                        if (v.restored > 0) Ic.undo else if (older == null) Ic.pencil else Ic.clock,
                        null,
                        Modifier.size(17.dp),
                        tint = p.accent,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        when {
                            // A positive restored value is shown as the number of the version that
                            // was brought back.
                            v.restored > 0 -> "Restored version ${v.restored}"
                            older == null -> "Original"
                            else -> "$changeCount change${if (changeCount == 1) "" else "s"}"
                        },
                        style = T.bodyB,
                        color = p.text,
                    )
                    Text(
                        buildString {
                            append("Version ${v.n} · ")
                            append(shortTime(ts(v.at)))
                            append(" · ")
                            // The current user reads "you", and authors whose user record is not
                            // loaded are left out of the joined names.
                            append(
                                v.by.mapNotNull { uid ->
                                    if (uid == Repo.myId) "you"
                                    else userById[uid]?.name?.substringBefore(' ')
                                }.joinToString(", ")
                            )
                        },
                        style = T.small,
                        color = p.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Tiny avatar stack for the first few authors.
                Box(
                    Modifier
                        .height(22.dp)
                        .width((v.by.take(3).size * 14 + 8).dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // At most three avatars, 14 dp apart. The box width 3*14+8 = 50 dp holds the
                    // third, at offset 28 with a 22 dp width, exactly.
                    v.by.take(3).forEachIndexed { i, id ->
                        UserAvatar(
                            userById[id],
                            22.dp,
                            Modifier.offset(x = (i * 14).dp),
                        )
                    }
                }
            }
        }
    }
}

// Member picker: every member except the current user, each row toggling its id in the selection.
@Composable
private fun AnimatedVisibilityScope.sharedSetupSheetMembers(group: Group, sel: SnapshotStateList<String>, u: State<Map<String, User>>, C: Palette) {
    Column(Modifier.padding(start = 30.dp, end = 12.dp)) {
        group.members.filter { it != Repo.myId }.forEach { id ->
            val us = u.value[id]
            val on = id in sel
            // Each press flips this id in the shared snapshot list, and the row recomposes with
            // the matching badge.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).press { if (on) sel.remove(id) else sel.add(id) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(us, 32.dp)
                Spacer(Modifier.width(10.dp))
                // This picker shows full names; a member whose record has not loaded reads "…".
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
        // The icon and its tint follow mine.value, while the visible text comes from status.
        Icon(if (mine.value == "offline") Ic.wifiOff else Ic.check, null, Modifier.size(15.dp), tint = if (mine.value == "offline") palette.danger else palette.ok)
        Spacer(Modifier.width(6.dp))
        Text(status, color = palette.text, style = T.small)
    }
}

/**
 * Body of one version's sheet: a legend naming the base version when there is one, the marked-up
 * text, a Copy button and, when allowed, Restore. latest is the version being viewed, and Copy
 * uses its plain text, not the diff markup. Restore only raises the flag that shows the caller's
 * confirmation dialog.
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
        // The legend appears only when there is an earlier version to compare with.
        if (baseVersion != null) Text("Green: added · red: removed (since version ${baseVersion.n})", Modifier.padding(bottom = 8.dp), color = palette.muted, style = T.tiny)
        Text(ann, color = palette.text, style = T.body)
        Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Copies the version's plain text through the system clipboard, then confirms with a
            // toast.
            Btn("Copy text", {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", latest.text)); Repo.toast("Copied")
            }, Modifier.weight(1f), false, icon = Ic.copy)
            // Restoring only makes sense when the version differs from the current text.
            if (canRestore && latest.text != msg.text) Btn("Restore", { restore.value = true }, Modifier.weight(1f), icon = Ic.undo)
        }
    }
}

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
    selected: SnapshotStateList<String>,
    titleState: MutableState<String>,
    audienceState: MutableState<String>,
    group: Group?,
    membersState: State<Map<String, User>>,
    expiryState: MutableIntState,
    notifyChatState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
) {
    // These delegated vars write straight into the caller's state holders, so submitSetup sees
    // every change made here.
    var title by titleState
    var audience by audienceState
    var expiry by expiryState
    var notifyChat by notifyChatState
    val saving by savingState

    Column(Modifier.padding(bottom = 12.dp)) {
        com.mellarex.app.ui.Field(
            title, { title = it }, "Title",
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            Ic.pencil,
        )
        // The counter shows the title's length against 32; the Save button itself only needs a
        // non-blank title.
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
        // The keys are the who values that canEditDoc and whoText check.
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
        // The member list animates in only for "selected", and only when a group is available.
        AnimatedVisibility(audience == "selected") {
            if (group != null) sharedSetupSheetMembers(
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
            // -1 means keep the existing deadline. The "As now" chip shows as selected and its
            // click does nothing. Picking any other chip replaces -1, so "As now" disappears.
            if (expiry == -1) {
                val keep = remember {
                    {
                    }
                }
                Chip("As now", true, onClick = keep)
            }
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

        Btn(
            if (doc == null) "Invite to edit" else "Save",
            remember(scope, doc, message, onDone) { { submitSetup(scope, savingState, doc, expiryState, message, selected, titleState, audienceState, notifyChatState, onDone) } },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            icon = Ic.group,
            busy = saving,
            enabled = title.isNotBlank() && (audience != "selected" || selected.isNotEmpty()),
        )
    }
}

/** Shares [message] with the sheet's choices; the button stays busy until shareDoc settles. */
private fun submitSetup(scope: CoroutineScope, saving: MutableState<Boolean>, doc: SharedDoc?, until: MutableIntState,
        message: Message?, chosen: SnapshotStateList<String>, title: MutableState<String>, who: MutableState<String>,
        notify: MutableState<Boolean>, onDone: () -> Unit) {
    // Without a message this returns at once and leaves saving false.
    val m = message ?: return
    // saving is set before the coroutine is launched, so the button turns busy straight away.
    saving.value = true
    // The choices are handed over as state holders, not read here.
    scope.launch { shareDoc(doc, until, m, chosen, title, who, notify, onDone, saving) }
}
