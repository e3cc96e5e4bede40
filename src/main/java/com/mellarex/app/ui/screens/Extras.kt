/*
 * Renders four screens and two small helpers, each driven by shared singletons rather than by
 * arguments. UpdateDialog follows Updater.state and sends the user's choices back through Updater
 * calls. VerifyScreen builds a comparison code from the local key and the peer's key held in Repo,
 * and then records the peer's key. BlueprintScreen loads one JSON document from Repo off the main
 * thread and shows one array of it per tab, with FileNode drawing the file tree recursively.
 * PremiumScreen reads four Premium flows and hands purchase and ad actions back to Premium with
 * the current Activity.
 */
package com.mellarex.app.ui.screens

import android.app.Activity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellarex.app.data.Premium
import com.mellarex.app.data.Repo
import com.mellarex.app.data.fullTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Panel
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SecureWhile
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import com.mellarex.app.update.UpdateState
import com.mellarex.app.update.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/* ───────────────────────── Update dialog ───────────────────────── */

/**
 * Shows the self-updater's state: a ready release, the install permission
 * prompt, download progress, the restart, or a failure to retry.
 */
@Composable
fun UpdateDialog() {
    // Every new state from Updater recomposes the dialog. In the None state the function returns
    // before Panel, so nothing at all is shown.
    val state by Updater.state.collectAsState()
    if (state is UpdateState.None) return
    val palette = p
    val context = LocalContext.current

    // While busy, the panel cannot be dismissed, and the plane animation is visible.
    val busy = state is UpdateState.Downloading || state is UpdateState.Installing

    // An outside tap only calls Updater.later() when no download or install is running, so work in
    // flight is never cancelled from here.
    Panel(onDismiss = { if (!busy) Updater.later() }, center = true) {
        // Entrance: the card eases up and inflates, then holds still.
        val reveal = remember { Animatable(0f) }
        // Keyed on Unit, this effect runs once each time the panel enters composition. Because a
        // None state removes the panel, a later update replays the entrance.
        LaunchedEffect(Unit) { reveal.animateTo(1f) }
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    // Worked example: at t = 0 the card is scaled to 0.9, sits 24dp lower and is
                    // invisible. At t = 0.5 it is at 0.95, sits 12dp lower and has alpha 0.8.
                    // Alpha reaches 1 at t = 0.625 and is clamped from then on, so the fade ends
                    // before the movement does.
                    val t = reveal.value
                    scaleX = 0.9f + 0.1f * t
                    scaleY = 0.9f + 0.1f * t
                    translationY = (1f - t) * 24.dp.toPx()
                    alpha = (t * 1.6f).coerceIn(0f, 1f)
                }
                .padding(horizontal = 18.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The plane only flies while something is happening.
            AnimatedVisibility(busy) { FlyingPlane(true) }
            // The release is taken from whichever state carries one. Any other state yields null.
            val r = when (val s = state) {
                is UpdateState.Ready -> s.r
                is UpdateState.Downloading -> s.r
                is UpdateState.Installing -> s.r
                is UpdateState.NeedsPermission -> s.r
                is UpdateState.Failed -> s.r
                else -> null
            }
            Text("Update ${r?.versionName}", color = palette.text, style = T.h3)
            // Only the opening paragraph of the notes is shown, in a muted block.
            val notes = r?.notes
            // The notes block is only composed when there is visible text to show.
            if (!notes.isNullOrBlank()) {
                Column(
                    Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth()
                        .heightIn(max = 96.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // cleanNotes first removes trailer lines, then substringBefore keeps the text
                    // up to the first blank line. For example, "Fix A\nFix B\n\nDetails" becomes
                    // "Fix A\nFix B". The 96dp height cap with scrolling keeps long paragraphs
                    // from stretching the dialog.
                    Text(cleanNotes(r!!.notes).substringBefore("\n\n").trim(),
                        color = palette.muted, style = T.small,
                        textAlign = TextAlign.Center)
                }
            }
            Spacer(Modifier.height(14.dp))

            // Only one state's controls render at a time; the swap is cross-faded.
            AnimatedContent(
                targetState = state,
                transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(120)) },
                contentKey = { it.javaClass },
                label = "up",
            ) { st ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Because contentKey is the state's class, successive Downloading states with
                    // new progress keep the same key and update in place. Only a change to a
                    // different kind of state cross-fades.
                    when (st) {
                        is UpdateState.NeedsPermission -> {
                            // The button passes the current context to Updater.openPermission.
                            // After that, the dialog waits for Updater to publish the next state.
                            Text("Turn on “Allow from this source”, then come back.",
                                color = palette.muted, style = T.body,
                                textAlign = TextAlign.Center)
                            Spacer(Modifier.height(14.dp))
                            Btn("Open setting", { Updater.openPermission(context) },
                                modifier = Modifier.fillMaxWidth(), icon = Ic.shield)
                        }
                        is UpdateState.Downloading -> {
                            // The bar follows a smoothed copy of the progress value, eased with
                            // Motion.soft(). The percentage label below reads the raw value, so
                            // the number can run slightly ahead of the bar.
                            val prog by animateFloatAsState(
                                st.progress, Motion.soft(), label = "prog")
                            Box(
                                Modifier.fillMaxWidth().height(12.dp)
                                    .clip(CircleShape).background(palette.card),
                            ) {
                                // The fill width is a fraction of the 12dp track. Its floor of
                                // 0.03 keeps a small rounded sliver visible at 0% progress.
                                Box(
                                    Modifier
                                        .fillMaxWidth(prog.coerceAtLeast(0.03f))
                                        .height(12.dp)
                                        .clip(CircleShape)
                                        .background(
                                            Brush.horizontalGradient(
                                                listOf(palette.accent.copy(alpha = .7f), palette.accent)
                                            )
                                        )
                                )
                            }
                            // Progress is treated as a 0–1 fraction, and toInt truncates. For
                            // example, 0.427 shows as "42%".
                            Text("${(st.progress * 100).toInt()}%",
                                color = palette.muted, style = T.small,
                                modifier = Modifier.padding(top = 8.dp))
                        }
                        is UpdateState.Installing -> {
                            // Installing shows a spinner and no controls. Because busy is true,
                            // the panel also cannot be dismissed.
                            Spinner()
                            Text("Restarting…", color = palette.muted,
                                style = T.small, modifier = Modifier.padding(top = 10.dp),
                                textAlign = TextAlign.Center)
                        }
                        is UpdateState.Failed -> {
                            // A failure shows Updater's message. "Try again" restarts with the
                            // same release, and "Later" is a pressable text rather than a button.
                            Text(st.message, color = palette.danger, style = T.body,
                                textAlign = TextAlign.Center)
                            Spacer(Modifier.height(12.dp))
                            Btn("Try again", { Updater.start(st.r) },
                                modifier = Modifier.fillMaxWidth())
                            Text("Later", color = palette.muted, style = T.bodyB,
                                modifier = Modifier.padding(top = 10.dp)
                                    .press { Updater.later() }
                                    .padding(8.dp))
                        }
                        is UpdateState.Ready -> {
                            Row(
                                Modifier.fillMaxWidth().padding(bottom = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The two buttons share the row equally through weight(1f).
                                Btn("Later", { Updater.later() },
                                    Modifier.weight(1f), false)
                                Btn("Update", { Updater.start((st as UpdateState.Ready).r) },
                                    modifier = Modifier.weight(1f), icon = Ic.download)
                            }
                        }
                        else -> Unit // None: nothing to choose yet.
                    }
                }
            }
        }
    }
}

/** Release notes can carry git commit trailers (Co-Authored-By, …).
 *  Strip those lines so the dialog shows only the actual notes. */
fun cleanNotes(notes: String): String =
    notes.lines()
        .filterNot {
            // A line is dropped if, after optional leading spaces, it starts with one of the
            // listed trailer words followed by a word boundary, ignoring case. It is also dropped
            // if it contains the given link text anywhere. For example, "  signed-off-by: x" is
            // removed, but "Fixed Co-Authored-By parsing" is kept because the word is not at the
            // start. The final trim removes blank lines left at either end.
            it.matches("""^\s*(Co-Authored-By|Claude-Session|Signed-off-by|Generated with)\b.*""".toRegex(RegexOption.IGNORE_CASE)) ||
            it.contains("claude.ai/code")
        }
        .joinToString("\n")
        .trim()

/* ───────────────────────── Verify safety code ───────────────────────── */

/**
 * A 60-digit code both people can read out to each other to confirm no one
 * has swapped the keys.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VerifyScreen(peer: String) {
    // This is called first on every composition of the screen, before any content is built.
    SecureWhile()
    val palette = p
    val repo = Repo
    // The users map is keyed by id. The peer's entry may be null until refreshUser fills it in,
    // which recomposes the screen.
    val users by repo.users.collectAsState()
    val user = users[peer]
    // Refresh the peer's profile so their current key is used.
    LaunchedEffect(peer) { repo.refreshUser(peer) }
    // The code is recomputed only when the peer's public key changes. A missing user or key passes
    // an empty key, and the screen treats an empty result as no code.
    val code = remember(user?.pubKey) {
        repo.e2ee.securityCode(repo.e2ee.myPub(repo.myId), user?.pubKey.orEmpty())
    }
    // Pin the peer's key once the code is shown; as at a secret chat's start, only an unchanged key
    // is remembered.
    LaunchedEffect(code) {
        // Keyed on the code, so this runs again whenever the peer's key changes. The key is stored
        // only when keyChanged reports no change for this pair of ids; a differing key is never
        // written from here.
        user?.let { if (!Repo.e2ee.keyChanged(Repo.myId, peer, it.pubKey)) Repo.e2ee.rememberKey(Repo.myId, peer, it.pubKey) }
    }

    Screen {
        TopBar("Verify code")
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Our own avatar comes from Repo.me's current value, and the peer's avatar comes
                // from the collected users map.
                UserAvatar(Repo.me.value, 56.dp)
                Icon(Ic.lock, null, tint = palette.ok,
                    modifier = Modifier.padding(horizontal = 14.dp).size(26.dp))
                UserAvatar(user, 56.dp)
            }
            Spacer(Modifier.height(20.dp))
            // The empty-code case uses the peer's name, or a generic phrase when the user is still
            // unknown.
            if (code.isEmpty()) {
                // They haven't enabled secret chats, so there's no code yet.
                Text("${user?.name ?: "This person"} hasn’t set up secret chats yet.",
                    color = palette.muted, style = T.body)
            } else {
                // FlowRow wraps the groups at no more than four per row and centres each row.
                FlowRow(
                    Modifier.clip(RoundedCornerShape(24.dp)).background(palette.card).padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    maxItemsInEachRow = 4,
                ) {
                    // The code is split on single spaces, and each group is drawn in a monospaced
                    // font so that digits line up.
                    code.split(" ").forEach {
                        Text(it, color = palette.text,
                            style = T.h2.copy(fontFamily = FontFamily.Monospace,
                                letterSpacing = 1.sp))
                    }
                }
                Spacer(Modifier.height(18.dp))
                // substringBefore(' ') keeps the first name: "Ana Lopez" becomes "Ana", and a name
                // without a space is used whole.
                Text("Compare these 60 digits with ${user?.name?.substringBefore(' ') ?: "them"} in person or on a call. If they match, nobody (not even Mellarex) can read your secret messages.",
                    color = palette.muted, style = T.body,
                    textAlign = TextAlign.Center)
            }
        }
    }
}

/* ───────────────────────── Building blueprint ───────────────────────── */

@Composable
fun BlueprintScreen() {
    val palette = p
    // bp stays null until loading succeeds. A failure sets err instead, and the two together
    // choose what is shown below.
    var bp by remember { mutableStateOf<JsonObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // tab holds a key from BP_TABS, not a label, and starts on the map view.
    var tab by remember { mutableStateOf("map") }
    LaunchedEffect(Unit) {
        // The document is fetched on the IO dispatcher once per entry into the screen. Any
        // throwable becomes one fixed message.
        try { bp = withContext(Dispatchers.IO) { Repo.blueprint() } }
        catch (e: Throwable) { err = "Couldn’t load the blueprint." }
    }

    Screen {
        // The subtitle only appears once the document has a "git" entry. Missing commit or subject
        // fields show as empty text, through blueprintStr.
        val git = bp?.get("git")
        TopBar("Blueprint", subtitle = bp?.let { git?.let { g ->
            "Commit ${blueprintStr(g, "commit")} · ${blueprintStr(g, "subject")}" } })
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair is destructured into its key and label. Tapping a chip stores the key,
            // which recomposes the list below.
            items(BP_TABS) { (key, label) ->
                Chip(label, selected = tab == key) { tab = key }
            }
        }
        val data = bp
        // The order matters: an error wins over everything, then the spinner shows until data
        // arrives, then the list shows.
        when {
            err != null -> Empty(Ic.alert, "Not available", err!!)
            data == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Spinner() }
            else -> {
                // The list is rebuilt from the chosen tab's JSON array whenever tab or data
                // changes.
                LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
                    // A missing or non-array value becomes an empty array, so that tab simply
                    // shows no rows.
                    fun arr(k: String): JsonArray = (data[k] as? JsonArray) ?: JsonArray(emptyList())
                    // Each tab reads its own top-level key. "changes" has no branch of its own and
                    // falls through to else, which reads "history". Each builder is given the
                    // whole array and is then invoked for every index with the list item scope.
                    // The "files" tab renders each top-level tree entry as a FileNode at depth 0.
                    when (tab) {
                        "map" -> arr("layers").let { l -> items(l.size) { BlueprintLayerItem(l, palette)(this, it) } }
                        "data" -> arr("models").let { l -> items(l.size) { BlueprintSectionItem(l)(this, it) } }
                        "flows" -> arr("flows").let { l -> items(l.size) { BlueprintFlowItem(l, palette)(this, it) } }
                        "api" -> arr("routes").let { l -> items(l.size) { BlueprintMethodItem(l, palette)(this, it) } }
                        "files" -> items(arr("tree").toList()) { item ->
                            FileNode(item, 0)
                        }
                        else -> arr("history").let { l -> items(l.size) { BlueprintHistoryItem(l, palette)(this, it) } }
                    }
                }
            }
        }
    }
}

// The text of a primitive field of a JSON object, or "" if absent.
internal fun blueprintStr(e: JsonElement, key: String): String =
    ((e as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * This list fixes the order of the chips, and its keys must match the branches in
 * BlueprintScreen's when.
 */
private val BP_TABS = listOf("map" to "Map", "flows" to "Journeys", "api" to "Server API",
    "data" to "Data", "files" to "Files", "changes" to "Changes")

/** One entry of the file tree; directories open and close on tap. */
@Composable
private fun FileNode(node: JsonElement, depth: Int) {
    val palette = p
    // Anything other than a JSON object renders nothing, including its children.
    val obj = node as? JsonObject ?: return
    // A node counts as a directory only when its "dir" value reads exactly "true".
    val isDir = obj["dir"]?.jsonPrimitive?.contentOrNull == "true"
    // Top-level entries start expanded and nested ones start collapsed. Open state lives at this
    // node's place in the composition.
    var open by remember { mutableStateOf(depth == 0) }
    val name = (obj["name"] as? JsonPrimitive)?.contentOrNull ?: ""
    Row(
        Modifier
            .fillMaxWidth()
            .press(scale = 0.99f) { open = !open }
            .padding(start = (depth * 16 + 16).dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (isDir) Ic.grid else Ic.file, null, Modifier.size(16.dp),
            tint = if (isDir) palette.accent else palette.muted)
        Column(Modifier.padding(start = 8.dp)) {
            // An optional line count is appended to the name, for example "Main.kt  ·  120 lines".
            val lines = obj["lines"]?.jsonPrimitive?.contentOrNull?.let { "  ·  $it lines" } ?: ""
            Text(name + lines, color = palette.text,
                style = T.small.copy(fontWeight = FontWeight(if (isDir) 800 else 600)))
            // A note is shown only when it is present and not blank, and it is limited to two
            // lines.
            obj["note"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = palette.muted, style = T.tiny, maxLines = 2)
            }
        }
    }
    // Children are composed directly below this row, one level deeper, and only while the
    // directory is open. Tapping a file flips open too, but with no visible effect.
    if (isDir && open) {
        (obj["children"] as? JsonArray)?.forEach { FileNode(it, depth + 1) }
    }
    // A divider follows each top-level entry, after its whole expanded subtree.
    if (depth == 0) Divider(16.dp)
}

/* ───────────────────────── Premium ───────────────────────── */

/**
 * The Premium screen: current status, unlocking with ads where offered,
 * and the subscription plans.
 */
@Composable
fun PremiumScreen() {
    val palette = p
    val context = LocalContext.current
    // All four Premium flows are collected, so any change to them recomposes the screen.
    val ai by Premium.ai.collectAsState()
    val status by Premium.status.collectAsState()
    val plans by Premium.plans.collectAsState()
    val busy by Premium.busy.collectAsState()
    // Premium is refreshed once each time the screen enters composition.
    LaunchedEffect(Unit) { Premium.refresh() }

    Screen {
        TopBar("Premium")
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 30.dp),
        ) {
            Column(
                Modifier
                    .padding(horizontal = 14.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(30.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFFF2A64B), palette.accent)))
                    .padding(24.dp),
            ) {
                Icon(Ic.crown, null, Modifier.size(38.dp), tint = Color.White)
                Spacer(Modifier.height(10.dp))
                Text("Mellarex Premium", color = Color.White, style = T.title)
                Text("AI translation in every chat, and your own AI companion.",
                    color = Color.White.copy(alpha = 0.9f), style = T.body)
                Spacer(Modifier.height(12.dp))
                // The branches are checked in order. A grant via "admin" shows "On (admin)" before
                // the expiry branch is reached, and an inactive account that is not required to
                // pay shows "Free right now".
                val statusText = when {
                    !ai -> "Coming soon"
                    status.active && status.via == "admin" -> "On (admin)"
                    // The until value goes through ts and then fullTime before it is shown.
                    status.active -> "On until ${fullTime(ts(status.until))}"
                    !status.required -> "Free right now"
                    else -> "Not active"
                }
                Text(statusText,
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.2f))
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = Color.White, style = T.bodyB)
            }
            if (!ai) {
                Empty(Ic.sparkle, "Coming soon",
                    "Translation and AI companions will appear here as soon as they’re switched on.")
                // Returning from the Column lambda skips every section below, including the
                // footer, while AI is off.
                return@Column
            }
            // The ads section needs both the server's ads flag and Premium.adsBuilt.
            if (status.ads.on && Premium.adsBuilt) {
                SectionLabel("Free with ads")
                Card {
                    Column(Modifier.padding(16.dp)) {
                        Text("Watch ${status.ads.needed} short ads for ${status.ads.hours} hours of Premium",
                            color = palette.text, style = T.bodyB)
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val needed = status.ads.needed
                            // One circle is drawn per required ad, and indexes below the watched
                            // count are done. For example, needed 3 and watched 1 shows a check,
                            // then "2" and "3".
                            for (i in 0 until needed) {
                                val done = i < status.ads.watched
                                // Each circle pops from 0.8 to full size through Motion.pop() when
                                // its ad becomes watched. The label includes the index so each
                                // circle animates separately.
                                val scale by animateFloatAsState(if (done) 1f else 0.8f,
                                    Motion.pop(), label = "ad$i")
                                Box(
                                    Modifier
                                        .size(34.dp)
                                        .graphicsLayer { scaleX = scale; scaleY = scale }
                                        .clip(CircleShape)
                                        .background(if (done) palette.accent else palette.card2),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (done) {
                                        Icon(Ic.check, null, Modifier.size(18.dp), tint = palette.accentInk)
                                    } else {
                                        Text((i + 1).toString(), color = palette.muted, style = T.bodyB)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // The action runs only when the context is an Activity; otherwise a tap
                        // does nothing. Premium's busy flag drives the button's busy state.
                        Btn(if (status.ads.watched > 0) "Watch the next ad" else "Watch an ad",
                            { (context as? Activity)?.let { Premium.watchAd(it) } },
                            modifier = Modifier.fillMaxWidth(), icon = Ic.playFill, busy = busy)
                    }
                }
            }
            if (status.play.on) {
                SectionLabel("Subscribe")
                // With Play enabled but no plans loaded, a notice is shown in place of the list.
                if (plans.isEmpty()) {
                    Text("Subscriptions open in the Google Play version of Mellarex.",
                        Modifier.padding(horizontal = 22.dp),
                        color = palette.muted, style = T.body)
                }
                for (plan in plans) {
                    Row(
                        Modifier
                            .padding(horizontal = 14.dp, vertical = 5.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(22.dp))
                            .background(palette.card)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(plan.title, color = palette.text, style = T.bodyB)
                            // Standard period codes for a month, a week and a year get a suffix,
                            // and any other code shows the bare price. For example, "2.99" and
                            // "P1M" become "2.99 a month".
                            val per = when (plan.period) {
                                "P1M" -> " a month"
                                "P1W" -> " a week"
                                "P1Y" -> " a year"
                                else -> ""
                            }
                            Text(plan.price + per, color = palette.muted, style = T.small)
                        }
                        // Like the ad button, a subscription starts only when the context is an
                        // Activity, and it is handed the chosen plan.
                        Btn("Subscribe", { (context as? Activity)?.let { Premium.subscribe(it, plan) } })
                    }
                }
            }
            // This notice appears only when neither purchase route is shown and the user must pay
            // and has no active grant.
            if (!(status.ads.on && Premium.adsBuilt) && !status.play.on &&
                status.required && !status.active
            ) {
                Text("Premium isn’t available to buy yet.", Modifier.padding(22.dp),
                    color = palette.muted, style = T.body)
            }
            // The footer is shown whenever AI is on, whatever the purchase state.
            Text("Your chats with your companion stay on this phone. Subscriptions are managed in Google Play and can be cancelled any time.",
                Modifier.padding(22.dp), color = palette.faint, style = T.small)
        }
    }
}

/** A plane flying along a dashed path between two dots, bobbing as it goes. */
@Composable
private fun FlyingPlane(blue: Boolean) {
    val palette = p
    // One infinite transition drives both the position along the path and the vertical bob.
    val t = rememberInfiniteTransition(label = "plane")
    // `blue` shortens each crossing from 3.2 s to 1.4 s.
    val k by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(
            tween(
                if (blue) 1400 else 3200,
                easing = LinearEasing,
            ),
            RepeatMode.Restart,
        ),
        label = "k",
    )
    // The bob swings between -3 and 3 pixels every 900ms. Its cycle is independent of the flight,
    // so the two drift in and out of phase.
    val bob by t.animateFloat(
        -3f, 3f,
        infiniteRepeatable(
            tween(900),
            RepeatMode.Reverse,
        ),
        label = "b",
    )
    Canvas(
        Modifier.fillMaxWidth().height(92.dp)
    ) {
        val w = size.width
        val h = size.height
        // The curve runs from 8%/75% of the canvas to 92%/25%. Its two control points pull it up
        // and then down, into an S shape.
        val path = Path().apply {
            moveTo(w * 0.08f, h * 0.75f)
            cubicTo(w * 0.30f, h * 0.05f, w * 0.60f, h * 1.0f, w * 0.92f, h * 0.25f)
        }
        // A dash of 2px followed by a 14px gap, drawn with round caps, makes the path look dotted.
        drawPath(
            path, palette.accent.copy(alpha = .35f),
            style = Stroke(
                width = 4f, cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(2f, 14f), 0f
                ),
            ),
        )
        val measure = PathMeasure()
        measure.setPath(path, false)
        // k is a fraction of the arc length, not of the width. At k = 0.5 the plane is halfway
        // along the curve, which need not be the horizontal middle.
        val pos = measure.getPosition(measure.length * k)
        val tan = measure.getTangent(measure.length * k)
        // The tangent is turned into degrees so that rotate points the plane's nose along the
        // direction of travel.
        val angle = Math.toDegrees(
            kotlin.math.atan2(tan.y, tan.x).toDouble()
        ).toFloat()
        // The two dots sit exactly on the path's start and end points.
        drawCircle(palette.accent, radius = 7f, center = Offset(w * 0.08f, h * 0.75f))
        drawCircle(palette.accent, radius = 7f, center = Offset(w * 0.92f, h * 0.25f))
        val x = pos.x
        // The bob is added after sampling, so the plane floats up to 3px off the dotted line.
        val y = pos.y + bob
        rotate(angle, Offset(x, y)) {
            val plane = Path().apply {
                // The shape is drawn pointing along +x around (x, y): the nose is 22px ahead, the
                // wing tips are 22px back and 15.4px to each side, and the notch is 9.9px back.
                // Rotation then aligns it with the path.
                moveTo(x + 22f, y); lineTo(x - 22f, y - 15.4f); lineTo(x - 9.9f, y)
                lineTo(x - 22f, y + 15.4f); close()
            }
            drawPath(plane, palette.accent)
        }
    }
}
