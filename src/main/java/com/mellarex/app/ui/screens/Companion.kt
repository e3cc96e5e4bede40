/*
 * Two Compose screens for an AI companion: a chat view and a setup form, both driven by the shared
 * `Repo.companion` state. The chat screen renders stored messages and sends new text through
 * `Repo.sendCompanion`. If no config is stored, the chat screen sends the user to setup. The setup
 * screen gathers role, name, personality, picture and, for the adults-only role, a date of birth.
 * It then stores a `CompanionCfg` and replaces the route with the chat. The `ROLES` table and
 * `companionRole` lookup give both screens the role's default name, hue, blurb and starter
 * prompts.
 */
package com.mellarex.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.CompanionCfg
import com.mellarex.app.data.Repo
import com.mellarex.app.data.ageFrom
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.TypingDots
import com.mellarex.app.ui.hueColor
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.launch

/**
 * Order matters: `companionRole` falls back by index, so position 2 must stay the friend entry.
 * The partner entry is the only one given the extra trailing flag; the setup screen reads the
 * chosen role's `adult` field to demand a date of birth and block users under 18.
 */
private val ROLES = listOf(
    Role("teacher", "Teacher", "Noor", 220, Ic.book, "Learn step by step: English, maths, coding, exam prep.",
        listOf("Teach me 5 useful English phrases", "Explain percentages simply", "Quiz me on what we learned")),
    Role("coach", "Coach", "Leo", 28, Ic.target, "Goals, habits, fitness and career, with gentle accountability.",
        listOf("Help me plan a better week", "I want to get fit after night shifts", "Keep me accountable for my goal")),
    Role("friend", "Friend", "Sam", 160, Ic.smile, "Someone to talk to about your day, any time.",
        listOf("Guess what happened today", "I need a pick-me-up", "Tell me something interesting")),
    Role("partner", "Partner", "Aria", 340, Ic.heart, "A warm, caring companion for adults.",
        listOf("How was your day?", "Cheer me up a little", "Tell me something sweet"), true),
)

/**
 * Each pair is the stored key, which is saved in `CompanionCfg.style`, followed by the label shown
 * on its chip.
 */
private val STYLES = listOf("gentle" to "Gentle", "direct" to "Direct", "playful" to "Playful")

// Unknown ids fall back to the friend role.
fun companionRole(id: String): Role = ROLES.firstOrNull { it.id == id } ?: ROLES[2]

// ------------------------------------------------------------- conversation
@Composable
fun CompanionScreen() {
    val p = p
    // Recomposes whenever the companion state (config, messages, busy flag) changes.
    val st by Repo.companion.collectAsState()
    val cfg = st.cfg
    // With no config, the screen replaces itself with setup from a one-time effect and returns
    // early, so nothing below runs against a null config.
    if (cfg == null) { LaunchedEffect(Unit) { Nav.replace(Route.CompanionSetup) }; return }
    val role = companionRole(cfg.role)
    // A blank custom name falls back to the role default; for example, a friend config with an
    // empty name shows "Sam".
    val name = cfg.name.ifBlank { role.name }
    var input by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    val list = rememberLazyListState()
    // Keyed on the message count and the busy flag, so it fires when a message arrives or the
    // typing bubble appears or disappears. Item 0 is the bottom of the reversed list, which is the
    // newest entry.
    LaunchedEffect(st.msgs.size, st.busy) {
        if (st.msgs.isNotEmpty()) list.animateScrollToItem(0)
    }

    Screen {
        TopBar(name, subtitle = if (st.busy) "typing…" else "${role.title} · AI companion") {
            IconBtn(Ic.pencil, { Nav.push(Route.CompanionSetup) }, contentDescription = "Change")
            IconBtn(Ic.trash, { confirmClear = true }, contentDescription = "Clear")
        }
        // With `reverseLayout` the first item added sits at the bottom. The typing bubble
        // therefore appears below the newest message, and the empty-state greeting, added last,
        // sits at the top.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list,
            contentPadding = PaddingValues(12.dp), reverseLayout = true) {
            if (st.busy) item { Row(Modifier.padding(vertical = 4.dp)
                .clip(RoundedCornerShape(20.dp)).background(p.bubbleIn).padding(14.dp)) { TypingDots(p.muted) } }
            // Newest first, matching the reversed layout.
            val rev = st.msgs.reversed()
            // `size - i` is the message's 1-based position from the start of the conversation.
            // With 3 messages, i = 0 gives "3:…" for the newest, and that key stays the same when
            // later messages are appended. The content hash is added to the key.
            itemsIndexed(rev, key = { i, m -> "${st.msgs.size - i}:${m.content.hashCode()}" }) { i, _ ->
                CompanionItemContent(rev, p)(this, i) }
            if (st.msgs.isEmpty()) item {
                Column(Modifier.fillMaxWidth().padding(top = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    CompanionAvatar(role.id, 92.dp)
                    Text("Hi, I’m $name", color = p.text, style = T.h2, modifier = Modifier.padding(top = 14.dp))
                    Text("I’m an AI ${role.title.lowercase()}. Pick a starter or say anything.",
                        color = p.muted, style = T.body)
                }
            }
        }
        // Starter prompts show only before the first message.
        if (st.msgs.isEmpty()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(role.starters.size) { CompanionChipItem(role.starters)(this, it) }
            }
        }
        Row(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Field(input, { input = it }, "Message $name", Modifier.weight(1f), singleLine = false, maxLines = 5)
            Spacer(Modifier.width(8.dp))
            // Sends the current text, then clears the field. The button is disabled while the text
            // is blank or a reply is pending, so a second send cannot start before the first
            // finishes.
            IconBtn(Ic.send, {
                Repo.sendCompanion(input)
                input = ""
            }, size = 52.dp, filled = true, enabled = input.isNotBlank() && !st.busy)
        }
        Text("AI can make mistakes. Not a doctor, lawyer or therapist.",
            color = p.faint, style = T.tiny, modifier = Modifier
                .align(Alignment.CenterHorizontally).padding(bottom = 4.dp))
    }

    // The note says clearing affects only this phone; the conversation is not stored elsewhere.
    if (confirmClear) Confirm("Clear the conversation?", "Only on this phone.", "Clear",
        onDismiss = { confirmClear = false }, onConfirm = { Repo.clearCompanion() })
}

// --------------------------------------------------------- setting it up
@Composable
fun CompanionSetupScreen() {
    val p = p
    // The user's profile supplies the stored birth date for the age checks below.
    val me by Repo.me.collectAsState()
    val st by Repo.companion.collectAsState()
    val existing = st.cfg
    // Fields start from the existing config, or from friend, gentle and art for a first setup.
    // `remember` has no keys, so edits survive later config updates.
    var role by remember { mutableStateOf(existing?.role ?: "friend") }
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var style by remember { mutableStateOf(existing?.style ?: "gentle") }
    // Look and photo are kept as `MutableState` objects, not just delegates, so they can be handed
    // to `savePickedPhoto`, which runs later in `Repo.scope`.
    val lookState = remember { mutableStateOf(existing?.look ?: "art") }
    var look by lookState
    val photoState = remember { mutableStateOf<String?>(existing?.photo ?: "") }
    val photoB64 by photoState
    // The date of birth always starts empty; it is only asked for when no birth date is stored.
    var dob by remember { mutableStateOf("") }

    // A cancelled pick returns a null uri and changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) Repo.scope.launch { savePickedPhoto(uri, photoState, lookState) }
    }

    val chosen = companionRole(role)
    // `age` is null when no birth date is stored or `ageFrom` returns null.
    val age = me?.birthDate?.let { ageFrom(it) }
    // For the adult role, no known age asks for a date of birth, and an age under 18, say 17,
    // marks the user underage and disables the button.
    val needsDob = chosen.adult && age == null
    val underage = chosen.adult && age != null && age < 18

    Screen {
        TopBar("My companion")
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).imePadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("An AI that guides you the way you choose. The conversation stays on this phone.",
                color = p.muted, style = T.body, modifier = Modifier.padding(horizontal = 22.dp))

            SectionLabel("Role")
            Column(Modifier.padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ROLES.forEach { r ->
                    val sel = role == r.id
                    // Unselected cards shrink to 97%, and the selected card springs back to full
                    // size.
                    val scale by animateFloatAsState(if (sel) 1f else 0.97f, Motion.pop(), label = r.id)
                    Row(Modifier.fillMaxWidth().graphicsLayer { scaleX = scale; scaleY = scale }
                        .clip(RoundedCornerShape(22.dp))
                        .background(if (sel) hueColor(r.hue, p.dark, 0.6f, if (p.dark) 0.2f else 0.93f) else p.card)
                        .border(2.dp,
                            if (sel) hueColor(r.hue, p.dark, 0.6f, 0.5f) else Color.Transparent,
                            RoundedCornerShape(22.dp))
                        .press(haptic = true) { role = r.id }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A custom photo belongs only to the selected role, so the other role
                        // cards show the portrait art instead.
                        CompanionAvatar(r.id, 46.dp,
                            if (look == "photo" && r.id != role) "art" else look)
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(r.title + if (r.adult) " · 18+" else "", color = p.text, style = T.bodyB)
                            Text(r.blurb, color = p.muted, style = T.small)
                        }
                    }
                }
            }

            SectionLabel("Picture")
            Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("Portrait", look == "art") { look = "art" }
                // This chip does not set `look` itself; it opens the image picker and hands
                // `lookState` to `savePickedPhoto`.
                Chip("Your photo", look == "photo", icon = Ic.image) {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                Chip("Icon", look == "icon") { look = "icon" }
            }

            SectionLabel("Name")
            // Names are capped at 24 characters. The placeholder shows the role's default name,
            // which the chat screen uses when the name is blank.
            Field(name, { name = it.take(24) }, chosen.name, Modifier.fillMaxWidth().padding(horizontal = 14.dp))

            SectionLabel("Personality")
            Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                STYLES.forEach { (k, l) -> Chip(l, style == k) { style = k } }
            }

            if (needsDob) {
                SectionLabel("Your date of birth")
                Text("Partner is for adults only. Enter your date of birth once (YYYY-MM-DD). It can’t be changed later.",
                    color = p.muted, style = T.small, modifier = Modifier.padding(horizontal = 22.dp, vertical = 4.dp))
                // Only digits and dashes are kept, up to 10 characters, which is the length of
                // YYYY-MM-DD.
                Field(dob, { dob = it.filter { c -> c.isDigit() || c == '-' }.take(10) }, "YYYY-MM-DD",
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp), keyboardType = KeyboardType.Number)
            }
            if (underage) Text("Partner is only for people 18 and over. Pick another role.",
                color = p.danger, style = T.small, modifier = Modifier.padding(22.dp))
        }
        // The photo is stored only when the photo look is chosen. When a date of birth is needed,
        // it is saved first, and the callback then checks the age. An unparseable date counts as
        // age 0 and produces the toast instead of saving. The enabled regex checks only the shape,
        // so "2024-13-45" passes here and is judged by `ageFrom`.
        Btn("Start chatting", {
            val cfg = CompanionCfg(role, name.trim(), style, look, if (look == "photo") photoB64.orEmpty() else "")
            if (needsDob) {
                Repo.updateMe("birthDate" to dob) {
                    if ((ageFrom(dob) ?: 0) >= 18) { Repo.setCompanion(cfg); Nav.replace(Route.Companion) }
                    else Repo.toast("Partner is only for people 18 and over.")
                }
            } else { Repo.setCompanion(cfg); Nav.replace(Route.Companion) }
        }, Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            enabled = !underage && (!needsDob || dob.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        )
    }
}
