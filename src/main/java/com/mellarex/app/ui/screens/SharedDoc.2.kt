package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Api
import com.mellarex.app.data.DocVersion
import com.mellarex.app.data.Repo
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TypingDots
import com.mellarex.app.ui.press
import com.mellarex.app.ui.p
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SharedDocScreen(id: String, chat: String) {
    val p = p
    val ctx = LocalContext.current
    val msgsMap by Repo.msgs.collectAsState()
    val groups by Repo.groups.collectAsState()
    val message = msgsMap[chat]?.firstOrNull { it.id == id }
    val group = groups[chat]
    val scope = rememberCoroutineScope()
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
    var text by remember { mutableStateOf(TextFieldValue(message.text, TextRange(message.text.length))) }
    var rev by remember { mutableIntStateOf(d.rev) }
    var savedText by remember { mutableStateOf(message.text) }
    var lastType by remember { mutableLongStateOf(0L) }
    var status by remember { mutableStateOf("hint") } // "" | saving | saved | offline | hint
    var showVersions by remember { mutableStateOf(false) }
    var restorePair by remember { mutableStateOf<Pair<DocVersion, DocVersion?>?>(null) }
    val typing = editingNow(id)

    // Pull in edits from others without clobbering a dirty local draft.
    LaunchedEffect(message.text, d.rev) {
        // Remote edits replace the field only when they are newer than the local base rev and the
        // field holds nothing unsaved.
        if (d.rev > rev && text.text == savedText) {
            // A keystroke within the last 1500 ms counts as active drafting, so the incoming text
            // is not applied then.
            val drafting = System.currentTimeMillis() - lastType <= 1500
            if (!drafting) {
                // Keeps the caret inside the new text. For example, a caret at 40 becomes 25 when
                // the incoming text is 25 characters long.
                val caret = text.selection.start.coerceAtMost(message.text.length)
                text = TextFieldValue(message.text, TextRange(caret))
                savedText = message.text
                rev = d.rev
            }
        }
    }

    // Debounced autosave.
    LaunchedEffect(text.text) {
        // Read-only viewers, unchanged text and blank text never trigger a save, so a document is
        // never autosaved empty.
        if (!canEdit || text.text == savedText || text.text.isBlank()) return@LaunchedEffect
        // Each change to text.text restarts this effect and cancels the pending delay, so a save
        // runs only after 900 ms without typing.
        delay(900)
        // The text is captured after the delay, so the check after the save can tell whether the
        // user kept typing while the request ran.
        val value = text.text
        status = "saving"
        runCatching { Api.saveDoc(id, value, rev) }.onSuccess { m ->
            savedText = m.text; rev = m.shared?.rev ?: rev
            // The server may return text that differs from what was sent. It replaces the field
            // only if nothing was typed since the request was sent, with the caret clamped to the
            // new length.
            if (m.text != value && text.text == value) {
                text = TextFieldValue(m.text, TextRange(text.selection.start.coerceAtMost(m.text.length)))
            }
            status = "saved"
        }.onFailure { status = "offline" }
    }

    // Retry saving after going offline.
    LaunchedEffect(status) {
        // While offline, the current text is resent against the last known rev after a 4 s wait.
        if (status == "offline") {
            delay(4000)
            if (text.text != savedText) text = text.copy()
            status = "saving"
            runCatching { Api.saveDoc(id, text.text, rev) }.onSuccess { m ->
                savedText = m.text; rev = m.shared?.rev ?: rev; status = "saved"
            }.onFailure { status = "offline" }
        }

        // First-open hint, then quiet.
        if (status == "hint" || status == "saved") {
            // The first-open hint and the "saved" label clear after 2.2 s, unless status has moved
            // on in the meantime.
            delay(2200)
            if (status == "hint" || status == "saved") status = ""
        }
    }

    // Let others know you are editing.
    LaunchedEffect(lastType) {
        // lastType starts at 0, so opening the screen sends no editing signal. Each keystroke sets
        // a new time and sends another one.
        if (lastType > 0) Repo.sendDocEditing(id)
    }
    // Flush any unsaved edit if the user leaves the screen.
    DisposableEffect(Unit) {
        // The composition scope is already cancelled here, so the final save runs in GlobalScope.
        // Its values are copied first, and a failure is dropped silently.
        onDispose {
            if (canEdit && text.text != savedText && text.text.isNotBlank()) {
                // rev is the base the server compares against. Sending a newer draft with an older
                // rev is how a stale write would be detected.
                val toSave = text.text; val basis = rev; val docId = id
                kotlinx.coroutines.GlobalScope.launch {
                    runCatching { Api.saveDoc(docId, toSave, basis) }
                }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(p.bg), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding(),
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconBtn(Ic.close, { Nav.pop() }, contentDescription = "Close")
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(p.accent.copy(alpha = 0.14f))
                        .press { showVersions = true }.padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Ic.clock, null, Modifier.size(15.dp), tint = p.accent)
                    Spacer(Modifier.width(5.dp))
                    Text(d.versions.toString(), color = p.accent, style = T.small.copy(fontWeight = FontWeight(800)))
                }
            }

            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(d.title, color = p.text, style = T.title.copy(fontWeight = FontWeight(800)),
                    maxLines = 2)
                Row(Modifier.padding(top = 4.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (typing.isEmpty()) {
                        // The "Last edit" prefix appears only when the document has an edit time.
                        val whoFrom = (if (d.editedAt != null) "Last edit ${shortTime(ts(d.editedAt))} · " else "") +
                            whoText(message, group) + (if (canEdit) "" else " · you can read it")
                        Text(whoFrom, color = p.muted, style = T.small)
                    } else {
                        TypingDots(p.accent, 4.dp); Spacer(Modifier.width(6.dp))
                        // The verb agrees with the number of editors: "is" for one, "are" for
                        // several.
                        Text("${names(typing)} ${if (typing.size == 1) "is" else "are"} editing",
                            color = p.accent, style = T.small)
                    }
                }
            }

            // Takes the space left below the header. The 120 dp bottom padding on the content
            // keeps the last lines clear of the floating status pill.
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
        // An empty pill text hides the pill, and read-only viewers never see save status at all.
        AnimatedVisibility(
            visible = pill.isNotEmpty() && canEdit, modifier = Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding().imePadding().padding(bottom = 18.dp),
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
            exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 2 })
        ) {
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(p.text.copy(alpha = 0.78f))
                    .border(1.dp, p.line, RoundedCornerShape(50))
                    .then(if (status == "offline") Modifier.press { status = "saving" } else Modifier)
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (status == "saving") {
                        CircularProgressIndicator(Modifier.size(11.dp), strokeWidth = 1.5.dp, color = p.bg)
                    } else {
                        Icon(if (status == "offline") Ic.offline else Ic.check, null, Modifier.size(12.dp), tint = p.bg)
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(
                        pill + if (status == "offline") " · tap to retry" else "",
                        color = p.bg, style = T.small
                    )
                }
            }
        }
    }

    if (showVersions) {
        // The list sheet closes before the compare sheet opens, so only one sheet is shown at a
        // time. b may be null when there is no second version to compare against.
        VersionsSheet(message, onClose = { showVersions = false }, onCompare = { a, b -> showVersions = false; restorePair = a to b })
    }

    val rp = restorePair
    if (rp != null) {
        val (a, b) = rp
        VersionSheet(message, a, b, canEdit, ctx, onClose = { restorePair = null }) {
            scope.launch {
                // The sheet closes before the request, so a failed restore leaves the document and
                // state unchanged.
                restorePair = null
                runCatching { Api.restoreDoc(id, a.i) }.onSuccess { m ->
                    text = TextFieldValue(m.text, TextRange(m.text.length))
                    // savedText matches the restored text, so the autosave effect sees nothing new
                    // to send.
                    savedText = m.text; rev = m.shared?.rev ?: rev
                }
            }
        }
    }
}
