/*
 * Builds the people, profile and group screens in Compose: picking people for a new group or to
 * add to one, a person's profile, group info with member management, group editing, invite links
 * with QR codes, and joining by invite. Screens read Repo's state flows with collectAsState and
 * keep their sheets and dialogs open through small remembered boolean or nullable states. Taps go
 * to private helpers that launch suspend calls on a coroutine scope. Those helpers call Api, pass
 * the returned group to Repo.applyGroup so the flows redraw the screen, and report failures
 * through Repo.toast. Busy flags are set by the caller and cleared by the helper once its call
 * ends.
 */
package com.mellarex.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.mellarex.app.call.Calls
import com.mellarex.app.call.GroupCalls
import com.mellarex.app.data.Api
import com.mellarex.app.data.Group
import com.mellarex.app.data.InvitePreview
import com.mellarex.app.data.Message
import com.mellarex.app.data.Presence
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Settings
import com.mellarex.app.data.StoriesResp
import com.mellarex.app.data.User
import com.mellarex.app.data.bytes
import com.mellarex.app.data.lastSeenText
import com.mellarex.app.data.reportGuard
import com.mellarex.app.ui.Avatar
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Choice
import com.mellarex.app.ui.ChoiceSheet
import com.mellarex.app.ui.Confirm
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.GroupAvatar
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.IconBtn
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.SwitchRow
import com.mellarex.app.ui.T
import com.mellarex.app.ui.ThumbImage
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.UserRow
import com.mellarex.app.ui.Verified
import com.mellarex.app.ui.copyText
import com.mellarex.app.ui.p
import com.mellarex.app.ui.plural
import com.mellarex.app.ui.press
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A photo/video tile in the profile grid; tapping it opens the media viewer. */
@Composable
private fun MediaTile(msg: Message) {
    // A message without a file draws nothing at all. SharedMedia filters such media out first so
    // the grid stays aligned.
    val f = msg.file ?: return
    Box(
        Modifier
            .aspectRatio(1f)
            .background(p.card2)
            .press(scale = 0.94f, onClick = { Nav.viewMedia(msg) }),
        contentAlignment = Alignment.TopStart,
    ) {
        // Thumbnail underlay while the full image loads.
        if (f.thumb.isNotEmpty()) ThumbImage(f.thumb, Modifier.fillMaxSize())
        // Only images load the full file over the thumbnail, cropped to fill the square. Any other
        // kind, such as video, keeps just the thumbnail with a white play icon centred on it.
        if (msg.kind == "image") {
            AsyncImage(
                Api.fileUrl(f.id), null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(Ic.playFill, null, Modifier.align(Alignment.Center).size(26.dp), tint = Color.White)
        }
    }
}

/* ---------- People picker ---------- */

/**
 * Content of the people picker screen: title bar, optional group name field (when [isGroup]),
 * search field, the list of picked people, the people list and the confirm button.
 */
@Composable
private fun ColumnScope.PeoplePickerContent(
    title: String,
    picked: SnapshotStateList<String>,
    isGroup: Boolean,
    groupName: MutableState<String>,
    search: MutableState<String>,
    allPeople: State<List<User>>,
    palette: Palette,
    people: List<User>,
    buttonText: String,
    scope: CoroutineScope,
    onConfirm: suspend (List<String>, String) -> Unit,
    confirming: MutableState<Boolean>
) {
    // The subtitle counts picks, e.g. three ids in picked read "3 picked".
    TopBar(title, subtitle = if (picked.isEmpty()) "Pick people" else "${picked.size} picked")
    // Group pickers add a name field, and the confirm button below stays disabled until that name
    // has non-blank text.
    if (isGroup) {
        Field(groupName.value, { groupName.value = it }, "Group name", Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), leadingIcon = Ic.group)
    }
    Field(search.value, { search.value = it }, "Search by name or @username", Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), leadingIcon = Ic.search)
    // The picked list appears only while at least one id is picked. It is capped at 220 dp so the
    // people list below keeps room.
    AnimatedVisibility(visible = picked.isNotEmpty()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 220.dp)
                .background(palette.card)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            // A copy of picked is iterated and the ids double as keys, so they must be unique. The
            // add/remove toggle below never adds an id twice. Names come from allPeople, with a
            // fixed label for ids it doesn't know.
            items(picked.toList(), key = { it }) { id ->
                val title = allPeople.value.firstOrNull { it.id == id }?.name ?: "Picked"
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(title, color = palette.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Tapping the close box removes the id from the shared picked list, which also
                    // clears the tick in the people list below.
                    Box(Modifier.size(32.dp).press(onClick = { picked.remove(id) }), contentAlignment = Alignment.Center) {
                        Icon(Ic.close, "Remove", Modifier.size(18.dp), tint = palette.muted)
                    }
                }
            }
        }
    }
    Box(Modifier.weight(1f)) {
        LazyColumn(
            contentPadding = PaddingValues(bottom = 100.dp),
        ) {
            // An empty people list shows the empty state instead of rows.
            if (people.isEmpty()) {
                item {
                    Empty(Ic.person, "No contacts yet", "People you message will appear here.")
                }
            } else {
                // Keys combine name and index, so two people with the same name still get distinct
                // keys. A row tap toggles the person's id in picked.
                itemsIndexed(people, key = { index, item -> "${item.name}_$index" }) { index, c ->
                    UserRow(
                        c,
                        trailing = { if (picked.contains(c.id)) Icon(Ic.check, null, tint = palette.accent) },
                        onClick = {
                            if (picked.contains(c.id)) picked.remove(c.id) else picked.add(c.id)
                        },
                    )
                    // Dividers go between rows only, never after the last one.
                    if (index < people.lastIndex) HorizontalDivider(color = palette.line)
                }
            }
        }
        // The button floats over the bottom of the list, which is why the list reserves 100 dp of
        // bottom padding. The click handler checks for an empty pick list again before launching.
        Btn(
            buttonText,
            onClick = {
                val ids = picked.toList()
                if (ids.isEmpty()) return@Btn
                scope.launch {
                    confirming.value = true
                    try {
                        // onConfirm receives the ids copied at click time and the group name as
                        // typed, untrimmed.
                        onConfirm(ids, groupName.value)
                    } finally {
                        // finally clears the busy flag whether onConfirm returns or throws. An
                        // exception is not caught here.
                        confirming.value = false
                    }
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
            busy = confirming.value,
            enabled = picked.isNotEmpty() && (!isGroup || groupName.value.isNotBlank()),
        )
    }
}

/** The centred top of a profile, a group or an invite; it pops in when first shown. */
@Composable
private fun Hero(content: @Composable () -> Unit) {
    // The scale starts at 0.9 and is remembered. LaunchedEffect(Unit) never restarts on
    // recomposition, so the pop to 1 plays once each time the hero enters composition.
    val scale = remember { Animatable(0.9f) }
    LaunchedEffect(Unit) { scale.animateTo(1f, Motion.pop()) }
    // The scale is read inside the graphicsLayer block, so each animation frame only updates the
    // layer instead of recomposing the content.
    Box(Modifier.fillMaxWidth().padding(top = 8.dp).graphicsLayer { heroGraphicsLayer(scale, this) }, contentAlignment = Alignment.Center) {
        content()
    }
}

// Graphics layer of the hero: scales both axes by the animated value.
private fun heroGraphicsLayer(scale: Animatable<Float, *>, layer: GraphicsLayerScope) {
    // Using the same value on both axes keeps proportions, e.g. 0.95 shrinks width and height by
    // five percent about the layer's centre.
    layer.scaleX = scale.value
    layer.scaleY = scale.value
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
    // clip comes before background, so the card fill follows the rounded corners. Callers pass a
    // weight through modifier so tiles share a row evenly.
    Column(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(palette.card)
            .press(scale = 0.92f, haptic = true, onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Icon(icon, contentDescription = null, tint = palette.accent, modifier = Modifier.size(22.dp))
        Text(label, style = T.tiny, color = palette.text, modifier = Modifier.padding(top = 5.dp))
    }
}

/** Shares [link] through the system share sheet. */
private fun shareLink(context: Context, link: String) {
    // A plain-text send intent carries only the link, in EXTRA_TEXT.
    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
    // The chooser always shows the app picker. FLAG_ACTIVITY_NEW_TASK lets the start work even
    // when context is not an Activity.
    context.startActivity(Intent.createChooser(share, "Share link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Shows a chat's shared photos, videos and files under one label, and draws nothing when there are
 * none. Messages come from Repo.msgs. When the chat has no entry there, they are loaded from local
 * storage and added to the map, and this composable then recomposes with them.
 */
@Composable
private fun SharedMedia(chat: String) {
    val R = Repo
    val msgs by R.msgs.collectAsState()
    LaunchedEffect(chat) {
        // Load the chat's messages from local storage if they are not cached yet.
        if (msgs[chat] == null) {
            // The check uses the map as collected when the effect starts. The effect reruns only
            // when chat changes.
            val loaded = R.local.loadMessages(chat)
            // A new map is assigned rather than the old one changed, so collectors of msgs see the
            // update.
            R.msgs.value = R.msgs.value + (chat to loaded)
        }
    }
    val all = msgs[chat] ?: emptyList()
    // Deleted messages and media without a file are dropped. Reversing flips the stored order, so
    // the list's last message comes first in the grid.
    val media = all.filter { (it.kind == "image" || it.kind == "video") && !it.deleted && it.file != null }.reversed()
    // Files skip the file-null check, so their row falls back to a generic name and size 0 when
    // the file is missing.
    val docs = all.filter { it.kind == "file" && !it.deleted }.reversed()
    // With nothing to show, not even the section label is drawn.
    if (media.isEmpty() && docs.isEmpty()) return
    // The count adds both lists in full, e.g. 20 media and 3 files read 23 even though only 18
    // tiles appear.
    SectionLabel("Shared photos and files · ${media.size + docs.size}")
    if (media.isNotEmpty()) {
        Column(
            Modifier.padding(horizontal = 14.dp).clip(RoundedCornerShape(20.dp)),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Grid of at most 18 tiles, three per row; short rows are padded with spacers.
            media.take(18).chunked(3).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { item ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            MediaTile(item)
                        }
                    }
                    // A last row of one tile adds two spacers, so its tile keeps a third of the
                    // width like tiles in full rows.
                    repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // The note counts only media beyond the 18 tiles, e.g. 20 media give "and 2 more". Files
        // beyond ten get no such note.
        if (media.size > 18) {
            Text(
                "and ${media.size - 18} more in the chat",
                color = p.muted,
                style = T.small,
                modifier = Modifier.padding(start = 22.dp, top = 8.dp),
            )
        }
    }
    // At most ten files are listed. Each tap saves that message's file through saveToPhone with
    // the app context.
    docs.take(10).forEach { item ->
        SetRow(Ic.file, item.file?.name ?: "File", bytes(item.file?.size ?: 0), onClick = { saveToPhone(R.app, item) })
    }
}

/* ---------- People picker ---------- */

@Composable
fun NewGroupScreen() {
    // Multi-select picker with nothing excluded. The group is created from the trimmed name and
    // the picked ids, then the new chat is opened with Nav.replace.
    PeoplePicker("New group", emptySet(), "Create group", multiSelect = true) { name, ids ->
        val cid = Repo.createGroup(name, ids)
        Nav.replace(Route.Chat(cid))
    }
}

/**
 * Adds one person per visit. The picker runs single-select, so a row tap calls onDone at once; the
 * server's updated group is applied to Repo and the screen pops. If the call fails, the picker
 * toasts the error and the screen stays.
 */
@Composable
fun AddMembersScreen(group: String) {
    val groups = Repo.groups.collectAsState()
    // Current members are excluded from the picker's lists. A group missing from Repo excludes no
    // one.
    val members = groups.value[group]?.members?.toSet() ?: emptySet()
    PeoplePicker(
        "Add people", members, "Add", false,
        onDone = { _, add ->
            val g = Api.addMembers(group, add)
            Repo.applyGroup(g)
            Nav.pop()
        },
    )
}

/**
 * Encodes [text] as a square QR code bitmap of [size] pixels, dark modules on white.
 */
fun qr(text: String, size: Int = 600): Bitmap {
    // A one-module margin keeps the white border around the code thin.
    val hints = mapOf(EncodeHintType.MARGIN to 1)
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val px = IntArray(size * size)
    // The matrix is indexed [x, y], so pixel i maps to column i % size and row i / size. With size
    // 600, i = 601 is x 1, y 1. Each module bit becomes an opaque dark or white ARGB int.
    for (i in px.indices) px[i] = if (m[i % size, i / size]) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
    // The pixel array is row-major with a stride of size, which matches that index order.
    return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * Shared picker for new groups and added members. With multiSelect, rows toggle ids in selected
 * and a bottom button passes the typed name and the ids to onDone. Without it, a row tap calls
 * onDone at once with an empty name and that single id. It lists chat peers until the trimmed
 * query has two characters, then server results. Excluded ids and the user's own id never appear.
 */
@Composable
private fun PeoplePicker(
    title: String,
    exclude: Set<String>,
    confirmText: String,
    multiSelect: Boolean,
    onDone: suspend (name: String, ids: List<String>) -> Unit,
) {
    val p = com.mellarex.app.ui.p
    val chats by Repo.chats.collectAsState()
    val usersState = Repo.users.collectAsState()
    val users by usersState
    var query by remember { mutableStateOf("") }
    var discovered by remember { mutableStateOf(listOf<User>()) }
    // selected keeps ids in tap order, so the chip row shows people in the order they were picked.
    val selected = remember { mutableStateListOf<String>() }
    // Name and busy are also kept as state objects, so submitPicked can be handed the states
    // themselves to read the name and clear busy.
    val nameState = remember { mutableStateOf("") }
    var groupName by nameState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    // Debounced server search once the query has at least two characters.
    LaunchedEffect(query) {
        // Short queries clear old results at once and skip the network. Length is measured after
        // trimming, so " a " counts as one character.
        if (query.trim().length < 2) { discovered = emptyList(); return@LaunchedEffect }
        // Each keystroke changes query and restarts this effect, cancelling the pending run during
        // the delay. Only a query left unchanged for 260 ms reaches the server.
        delay(260)
        // Cancellation is rethrown, so an aborted search does not overwrite results with an empty
        // list. Any other failure shows as no results.
        val found = runCatching { Api.search(query.trim()) }.getOrElse { if (it is CancellationException) throw it; emptyList() }
        discovered = found
        // Merge the results into the user table.
        Repo.users.value = Repo.users.value + discovered.associateBy { it.id }
    }

    // Browse mode lists peers of existing chats. It skips chats without a peer, the user's own id
    // and excluded ids.
    val recentIds = chats.values.mapNotNull { it.peer?.id }.filter { it != Repo.myId && it !in exclude }
    // Peers missing from the user table are dropped rather than shown blank.
    val browse = recentIds.mapNotNull { users[it] }
    val searching = query.trim().length >= 2
    // Search results get the same self and exclude filter as browse mode.
    val source: List<User> = if (searching) discovered.filter { it.id !in exclude && it.id != Repo.myId } else browse

    Screen {
        TopBar(title)
        Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (multiSelect) {
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it.take(60) },
                    singleLine = true,
                    placeholder = { Text("Group name", color = p.muted) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                placeholder = { Text("Search by name or id", color = p.muted) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The people picked so far, also those the current search doesn't show; a tap takes one out.
        if (selected.isNotEmpty()) LazyRow(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            // Each chip is keyed by its id and removes that id on tap. The chip row is separate
            // from the filtered list, so a person stays removable even when the search hides them.
            items(selected.size, key = { selected[it] }) { PeoplePickerItem(selected, it, selected, p, usersState) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(12.dp)) {
            item {
                Text(
                    if (searching) "Results" else "People",
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = p.muted,
                )
            }
            when {
                // Browse mode with no chat peers shows the hint, and a search with no match shows
                // the second message. Anything else lists source.
                !searching && browse.isEmpty() -> item {
                    Text(
                        "Start typing to find people, or scan a QR.",
                        modifier = Modifier.padding(24.dp),
                        color = p.muted,
                    )
                }
                searching && source.isEmpty() -> item {
                    Text(
                        "No one found. Try a handle or the id from their profile.",
                        modifier = Modifier.padding(14.dp),
                        color = p.muted,
                    )
                }
                else -> items(source, key = { it.id }) { u ->
                    UserRow(
                        user = u,
                        trailing = {
                            if (multiSelect) {
                                // The check circle writes to selected just as a row tap does, so
                                // both controls stay in step.
                                val on = u.id in selected
                                Box(
                                    Modifier.size(22.dp).clip(CircleShape)
                                        .background(if (on) p.text else p.bg)
                                        .border(1.dp, if (on) p.text else p.line, CircleShape)
                                        .clickable { if (on) selected.remove(u.id) else selected.add(u.id) },
                                    contentAlignment = Alignment.Center,
                                ) { if (on) Text("✓", color = p.accentInk) }
                            }
                        },
                        onClick = {
                            if (multiSelect) {
                                if (u.id in selected) selected.remove(u.id) else selected.add(u.id)
                            } else scope.launch {
                                // In single-select mode, errors from onDone are toasted here and
                                // the picker stays open for another try.
                                try {
                                    onDone("", listOf(u.id))
                                } catch (e: Exception) {
                                    Repo.toast(e.message ?: "Something went wrong.")
                                }
                            }
                        },
                    )
                }
            }
            if (multiSelect) {
                item {
                    Row(Modifier.fillMaxWidth().padding(12.dp)) {
                        // The button is enabled and dimmed by the name and the busy flag. busy is
                        // set before launching and cleared by submitPicked when onDone ends.
                        Button(
                            shape = RoundedCornerShape(24.dp),
                            modifier = Modifier.fillMaxWidth().height(48.dp).alpha(if (groupName.isBlank() || busy) 0.5f else 1f),
                            enabled = groupName.isNotBlank() && !busy,
                            onClick = {
                                busy = true
                                scope.launch { submitPicked(onDone, selected, nameState, busyState) }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = p.text, contentColor = p.accentInk),
                        ) { Text(confirmText) }
                    }
                }
            }
        }
    }
}

/**
 * One chip of the picked row: the avatar with a close badge and the first word of the name. In
 * PeoplePicker, items and picked are the same list, and index selects the id.
 */
@Composable
private fun LazyItemScope.PeoplePickerItem(
    items: List<String>,
    index: Int,
    picked: SnapshotStateList<String>,
    p: Palette,
    users: State<Map<String, User>>,
) {
    val s = items[index]
    // The remove action is remembered per id, so a chip keeps a stable callback while the list
    // around it changes.
    val onClick: () -> Unit = remember(s) { PeoplePickerSelect(picked, s) }
    Column(
        Modifier.width(60.dp).press(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // An id not yet in the user table still gets a chip. The avatar receives null and the
            // name shows blank.
            UserAvatar(users.value[s], 50.dp)
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(p.text),
                contentAlignment = Alignment.Center,
            ) { Icon(Ic.close, null, Modifier.size(12.dp), p.bg) }
        }
        // Only the first word shows, e.g. "First Middle Last" becomes "First", cut with an
        // ellipsis if it is too long for one line.
        val u = users.value[s]
        Text(
            u?.name?.substringBefore(' ') ?: "",
            color = p.text,
            style = T.tiny,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A picked person's cell: a tap takes them out of the picks. */
private class PeoplePickerSelect(private val picked: SnapshotStateList<String>, private val id: String) : () -> Unit {
    /**
     * It removes by value, so it still takes out the right person after earlier chips were removed
     * and indexes shifted.
     */
    override fun invoke() { picked.remove(id) }
}

/**
 * Runs the multi-select confirm. The name is trimmed and the ids copied before onDone is called.
 * Failures are toasted with their message or a fixed text, and busy is cleared in finally whatever
 * the outcome.
 */
private suspend fun submitPicked(
    onDone: suspend (String, List<String>) -> Unit,
    picked: SnapshotStateList<String>,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        onDone(name.value.trim(), picked.toList())
    } catch (e: Exception) {
        Repo.toast(e.message ?: "Something went wrong.")
    } finally {
        busy.value = false
    }
}

/* ---------- Profile ---------- */

@Composable
fun ProfileScreen(id: String) {
    // Profile of the user with this id. It shows a spinner until the user is in Repo.users, an
    // error with retry after ten seconds without them, and otherwise the profile. The verified,
    // report and block sheets are opened by flags set from the content and drawn here on top of
    // the screen.
    val p = p
    val users by Repo.users.collectAsState()
    val presence = Repo.presence.collectAsState()
    val me by Repo.me.collectAsState()
    val storiesResp = Repo.stories.collectAsState()

    // Refresh this user's profile when the screen opens.
    LaunchedEffect(id) { Repo.refreshUser(id) }

    // Give up waiting after 10 seconds. Resets whenever we open a new profile.
    val gaveUp = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id, gaveUp.value) {
        // Once gaveUp is true the effect does nothing. The retry button sets it back to false,
        // which relaunches this effect for a fresh ten-second wait. gaveUp is only read while no
        // user is known.
        if (!gaveUp.value) { delay(10000); gaveUp.value = true }
    }

    val u = users[id]
    val verifiedSheet = remember { mutableStateOf(false) }
    val reportSheet = remember { mutableStateOf(false) }
    val blockSheet = remember { mutableStateOf(false) }
    // A missing signed-in user counts as not blocked.
    val blocked = me?.blocked?.contains(id) == true
    // Any story owned by this user, seen or not, turns on the avatar ring and the tap to view.
    val hasStory = storiesResp.value.stories.any { it.owner == id }

    Screen {
        profileContent(u, hasStory, id, storiesResp, p, presence, blocked, reportSheet, gaveUp, verifiedSheet, blockSheet)
    }

    if (verifiedSheet.value) {
        Sheet({ verifiedSheet.value = false }, "Verified account") {
            profileScreenSheetNote(p)
        }
    }
    if (reportSheet.value) ReportSheet(id, null) { reportSheet.value = false }
    if (blockSheet.value) {
        // Texts and action follow the current block state, and confirming flips it. For example,
        // an unblocked user gets Block, which calls Repo.block with true.
        Confirm(
            title    = if (blocked) "Unblock?" else "Block ${u?.name}?",
            body     = if (blocked) "They can reach you again."
                       else "No messages or calls. They aren\u2019t told.",
            action   = if (blocked) "Unblock" else "Block",
            danger   = !blocked,
            onDismiss = { blockSheet.value = false },
            onConfirm = { toggleBlock(id, blocked) },
        )
    }
}

/** The profile page: the top bar with the report button, then the person, what you shared and the safety rows. */
@Composable
private fun ColumnScope.profileContent(
    u: User?, hasStory: Boolean, id: String, stories: State<StoriesResp>, palette: Palette,
    presence: State<Map<String, Presence>>, blocked: Boolean, reportSheet: MutableState<Boolean>,
    gaveUp: MutableState<Boolean>, verifiedSheet: MutableState<Boolean>, blockSheet: MutableState<Boolean>,
) {
    // Your own profile hides the more button, the call and video tiles and the safety card.
    val isSelf = id == Repo.myId
    TopBar("", actions = { if (!isSelf) topBarMoreButton(reportSheet) })
    // Until the user is known, the page is only the top bar plus a spinner or an error. The early
    // return keeps the list below from seeing a null user.
    if (u == null) {
        if (gaveUp.value) Empty(Ic.alert, "Couldn’t load this profile") { profileRetryButton(gaveUp, id) }
        else Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Spinner() }
        return
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        // The list holds the header, the media shared in the chat whose id is this user id, and
        // the safety card for other people.
        item { profileItem(id, u, palette, hasStory, stories, verifiedSheet, presence, isSelf) }
        item { SharedMedia(id) }
        if (!isSelf) item {
            Spacer(Modifier.height(16.dp))
            Card { profileSecurityRows(id, blocked, blockSheet, reportSheet, this) }
        }
    }
}

/**
 * The more button opens the report sheet.
 */
@Composable
private fun RowScope.topBarMoreButton(reportSheet: MutableState<Boolean>) {
    IconBtn(Ic.more, { reportSheet.value = true })
}

/**
 * Header of the profile: avatar in the hero, name with an optional verified badge, handle and
 * presence, bio, and the action tiles. When Repo.presence has an entry for this id, its online
 * flag and last-seen override the values stored on the user.
 */
@Composable
private fun LazyItemScope.profileItem(
    userId: String,
    user: User,
    palette: Palette,
    hasStories: Boolean,
    stories: State<StoriesResp>,
    verifiedOpen: MutableState<Boolean>,
    presences: State<Map<String, Presence>>,
    isSelf: Boolean
) {
    Hero {
        profileScreenAvatar(user, hasStories, userId, stories)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = user.name,
            color = palette.text,
            style = T.title
        )
        if (user.verified) {
            Spacer(modifier = Modifier.width(6.dp))
            Verified(
                size = 22.dp,
                onClick = { setProfileScreenState11(verifiedOpen, true) }
            )
        }
    }
    val pres = presences.value[userId]
    // Tapping the line copies the handle with its @ prefix. The text turns accent-coloured while
    // the person is online.
    Text(
        text = "@${user.username} · ${lastSeenText(pres?.online ?: user.online, pres?.lastSeen ?: user.lastSeen)}",
        modifier = Modifier.fillMaxWidth().press(
            scale = 0.97f,
            onClick = remember(user) { { copyText("@" + user.username, "Copied @" + user.username) } }
        ),
        color = if (pres?.online ?: user.online) palette.accent else palette.muted,
        textAlign = TextAlign.Center,
        style = T.body
    )
    // Blank or whitespace-only bios are skipped.
    if (user.bio.isBlank().not()) {
        Text(
            text = user.bio,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 10.dp),
            color = palette.text,
            textAlign = TextAlign.Center,
            style = T.body
        )
    }
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Tile lambdas are remembered by userId, so they are rebuilt only when the profile shown
        // changes.
        ActionTile(
            icon = Ic.chat,
            label = "Message",
            modifier = Modifier.weight(1f),
            onClick = remember(userId) { { Nav.openChat(userId) } }
        )
        if (isSelf.not()) {
            // Calls ask for permissions through Perms.forCall first and start only in its
            // callback. Video asks with video set to true.
            ActionTile(
                icon = Ic.phone,
                label = "Call",
                modifier = Modifier.weight(1f),
                onClick = remember(userId) { { Perms.forCall(video = false) { Calls.start(userId, false) } } }
            )
            ActionTile(
                icon = Ic.video,
                label = "Video",
                modifier = Modifier.weight(1f),
                onClick = remember(userId) { { Perms.forCall(video = true) { Calls.start(userId, true) } } }
            )
        }
        // Settings are collected here only for the icon and label. The tap reads the newest
        // settings inside Repo.prefs.update, so the remembered lambda never toggles a stale copy.
        val settings = profileScreenSettings(Repo.prefs.flow.collectAsState())
        val isMuted = settings.muted.contains(userId)
        ActionTile(
            icon = if (isMuted) Ic.bell else Ic.bellOff,
            label = if (isMuted) "Unmute" else "Mute",
            modifier = Modifier.weight(1f),
            onClick = remember(userId) { { Repo.prefs.update { settings: Settings -> toggleMuted(userId, settings) } } }
        )
    }
}

/**
 * Sets a flag state; it opens the verified sheet.
 */
private fun setProfileScreenState11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the current settings from a collected state.
 */
private fun profileScreenSettings(state: State<Settings>): Settings {
    return state.value
}

@Composable
private fun profileScreenAvatar(
    user: User,
    hasStories: Boolean,
    userId: String,
    storiesState: State<StoriesResp>,
) {
    // Tapping opens the story viewer for this user at the first story. Without stories the tap
    // does nothing.
    UserAvatar(
        user,
        128.dp,
        modifier = Modifier.press(onClick = { if (hasStories) Nav.showStories(listOf(userId), 0) }),
        // 1 while one of the user's stories is unseen, else 2; 0 when hasStories is false
        ring =
            if (hasStories) {
                if (storiesState.value.stories.any { it.owner == userId && !it.seen }) 1 else 2
            } else 0,
    )
}

/**
 * Explanation shown in the verified-account sheet, followed by spacing before the sheet ends.
 */
@Composable
private fun ColumnScope.profileScreenSheetNote(palette: Palette) {
    Text(
        "This account belongs to a notable person or organisation (an influencer, actor, politician, company…) and was confirmed by Brightpath.",
        style = T.body,
        color = palette.muted,
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
    )
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun profileRetryButton(loadFailed: MutableState<Boolean>, userId: String) {
    // Clearing the flag brings back the spinner and restarts the ten-second wait in ProfileScreen,
    // while refreshUser requests the profile again.
    Btn("Try again", { loadFailed.value = false; Repo.refreshUser(userId) }, icon = Ic.refresh)
}

// Adds the user to the muted list, or removes them if already muted.
private fun toggleMuted(userId: String, s: Settings): Settings =
    s.copy(muted = if (s.muted.contains(userId)) s.muted - userId else s.muted + userId)

/**
 * Safety card rows. Block and report only open their sheets, while the secret chat row calls
 * Repo.startSecret at once.
 */
@Composable
private fun profileSecurityRows(userId: String, blocked: Boolean, showBlock: MutableState<Boolean>, showReport: MutableState<Boolean>, scope: ColumnScope) = with(scope) {
    SetRow(Ic.lock, "Start secret chat", "A separate chat that disappears", onClick = { Repo.startSecret(userId) })
    Divider()
    SetRow(Ic.ban, if (blocked) "Unblock" else "Block", danger = !blocked, onClick = { showBlock.value = true })
    Divider()
    SetRow(Ic.flag, "Report", danger = true, onClick = { showReport.value = true })
}

/**
 * Passes the wanted state, the opposite of the current one: a blocked user is unblocked and an
 * unblocked user is blocked.
 */
private fun toggleBlock(userId: String, blocked: Boolean) {
    Repo.block(userId, !blocked)
}

/** Report [user] (or their [message]) for one of the reasons; the sheet closes once one is picked. */
@Composable
fun ReportSheet(user: String, message: String?, onDismiss: () -> Unit) {
    // Each reason row sends a report and closes the sheet. A report on the user alone sends an
    // empty message id.
    Sheet(onDismiss, "Report") {
        for (reason in listOf("Spam", "Harassment", "Inappropriate content", "Pretending to be someone", "Something else")) {
            // The report is launched on Repo.scope rather than the sheet's scope, so it keeps
            // running after onDismiss removes the sheet.
            SetRow(null, reason, onClick = {
                Repo.scope.launch { reportGuard(user, message ?: "", reason) }
                onDismiss()
            })
        }
    }
}

/* ---------- Group info ---------- */

@Composable
fun GroupInfoScreen(id: String) {
    // Group info for the chat with this id. A group already in the repo shows at once while a
    // fresh copy is fetched; otherwise a spinner or the load error with retry shows. Admins may
    // edit, invite, add members, change the photo and set privacy. The owner may also change
    // roles, transfer ownership and delete the group.
    val p = p
    val groups by Repo.groups.collectAsState()
    val usersState = Repo.users.collectAsState()
    val users by usersState
    val group = groups[id]
    val scope = rememberCoroutineScope()
    // Re-fetch the group directly and upsert it into the repo.
    val loadError = remember(id) { mutableStateOf<String?>(null) }
    // Bumping retry reruns the fetch below; its value has no other meaning.
    val retry = remember(id) { mutableStateOf(0) }
    // Runs on entry and again for each new id or retry. The error is cleared first so the spinner
    // shows during a retry; a success upserts the group, and the groups flow then supplies it
    // here. A group left or deleted while the fetch was on its way stays gone.
    LaunchedEffect(id, retry.value) {
        loadError.value = null
        val known = id in Repo.groups.value
        // For example, a group that was not in the repo is applied after the fetch, while one that
        // was there but vanished meanwhile is not re-added.
        runCatching { Api.group(id) }.onSuccess { if (!known || id in Repo.groups.value) Repo.applyGroup(it) }
            .onFailure { loadError.value = it.message ?: "Couldn’t load this group." }
    }
    val showEdit = remember { mutableStateOf(false) }
    val showInvite = remember { mutableStateOf(false) }
    val memberState = remember { mutableStateOf<User?>(null) }
    var memberFor by memberState
    val showLeave = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }

    // Group avatar: pick an image, crop it, then upload it.
    val avatarUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and changes nothing. A chosen image opens the cropper below.
    val avatarPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onGroupPhotoPicked(avatarUri, uri)
    }
    // The cropper shows while a picked uri is held. Dismissing or cropping clears it.
    avatarUri.value?.let { uri ->
        AvatarCropper(uri,
            onDismiss = { avatarUri.value = null },
            onCropped = { file -> uploadGroupPhoto(avatarUri, id, file) })
    }
    // With no group available, only the header plus an error or spinner is drawn, and the
    // early return keeps everything below from seeing a null group. A group already in the repo
    // renders at once while the fetch refreshes it, and a fetch error is never shown in that case.
    if (group == null) { Screen { GroupInfoContent(loadError, retry) }; return }
    // Both roles are read from the latest group for the signed-in user, and they decide every
    // control below.
    val isAdmin = group.isAdmin(Repo.myId)
    val isOwner = group.owner == Repo.myId
    Screen {
        TopBar("", actions = { groupInfoTopBarActions(isAdmin, showEdit) })
        LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
            // isAdmin fills both the avatar-edit flag and the add-members flag.
            groupInfoHeaderItems(group, p, isAdmin, isAdmin, avatarPick, id, showInvite)
            // Owner first, then admins, then everyone else by name.
            val ordered = group.members.sortedWith(compareBy({ memberRoleSortKey(group, it) }, { nameSortKey(usersState, it) }))
            // Each member id becomes a lazy-list key with an m: prefix, so ids must be unique.
            // GroupInfoItem builds the row, and its result is invoked with this item scope and the
            // index.
            items(ordered.size, key = { "m:${ordered[it]}" }) { GroupInfoItem(ordered, usersState, group, p, memberState)(this, it) }
            item { groupSharedMediaItem(id) }
            item {
                Spacer(Modifier.height(16.dp))
                Card {
                    // Only admins see the private switch, followed by a divider before the leave
                    // rows.
                    if (isAdmin) { privateGroupRow(group, scope, id); Divider() }
                    leaveDeleteRows(isOwner, showLeave, showDelete)
                }
            }
        }
    }

    if (showEdit.value) {
        // The sheet opens with the current name and about text. Edits stay inside it until saved.
        EditGroupSheet(id, group.name, group.about) { showEdit.value = false }
    }
    if (showInvite.value) {
        InviteSheet(id, isAdmin) { showInvite.value = false }
    }

    // A tapped member opens a choice sheet whose options depend on the viewer's role. For example,
    // a plain admin tapping another admin sees only Message and View profile. The owner also gets
    // role, ownership and remove options for every member except the owner.
    memberFor?.let { user ->
        val target = group.admins.contains(user.id)
        val choices = listOfNotNull(
            Choice(Ic.chat, "Message") { Nav.openChat(user.id) },
            Choice(Ic.user, "View profile") { Nav.push(Route.Profile(user.id)) },
            if (isOwner && user.id != group.owner)
                Choice(Ic.shield, if (target) "Remove as admin" else "Make admin") {
                    // Passes the wanted role, which is true for a non-admin target shown Make
                    // admin.
                    memberRoleChanged(scope, id, user, !target)
                } else null,
            if (isOwner && user.id != group.owner)
                Choice(Ic.crown, "Make owner") {
                    // Transferring ownership has no confirm step; it runs as soon as the choice is
                    // tapped.
                    scope.launch { transferOwner(id, user) }
                } else null,
            // A non-owner admin can't remove another admin; the owner
            // can't be removed at all.
            if (isAdmin && user.id != group.owner && (isOwner || !target))
                Choice(Ic.trash, "Remove", danger = true) {
                    removeMember(scope, id, user)
                } else null,
        )
        // Closing the choice sheet clears memberFor.
        ChoiceSheet(user.name, choices) { memberFor = null }
    }

    // Leaving calls Repo.leaveGroup and goes home in its callback. The body text tells owners that
    // ownership passes on.
    if (showLeave.value) {
        Confirm(
            title = "Leave ${group.name}?",
            body = if (isOwner) "Ownership passes to another member." else "Rejoin anytime with a link.",
            action = "Leave",
            onDismiss = { showLeave.value = false },
        ) { Repo.leaveGroup(id) { Nav.home() } }
    }
    if (showDelete.value) {
        Confirm(
            title = "Delete ${group.name}?",
            body = "Gone for everyone.",
            action = "Delete",
            onDismiss = { showDelete.value = false },
        ) {
            // Deletion runs on this screen's scope. The repo and navigation change only after the
            // server succeeds.
            confirmDeleteGroup(scope, id)
        }
    }
}

/** Body of the group info screen: the load error with its action, or a spinner while loading. */
@Composable
private fun ColumnScope.GroupInfoContent(error: MutableState<String?>, retry: MutableState<Int>) {
    // Shown while the group is not in the repo. With an error it shows the message and a retry
    // that bumps the counter; otherwise it shows the spinner.
    TopBar("Group")
    val groupInfoError = error.value
    if (groupInfoError != null) {
        Empty(
            Ic.alert,
            "Couldn’t load this group",
            groupInfoError,
        ) {
            groupRetryButton(retry)
        }
    } else {
        Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Spinner() }
    }
}

/**
 * One member row with avatar, name, an Admin label and a You mark. A tap passes whether the row is
 * the viewer.
 */
@Composable private fun MemberRow(user: User, isGroupAdmin: Boolean, isYou: Boolean, onClick: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick(isYou) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(user, 46.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.name, style = T.bodyB, color = p.text)
            // Rows mark admins, the owner among them.
            if (isGroupAdmin) {
                Text("Admin", style = T.small, color = p.muted)
            }
        }
        if (isYou) {
            Text("You", style = T.small, color = p.muted)
        }
    }
}

// List items of the group info screen: the header with the name, member count, about text and
// action tiles, and the members row with the add button.
private fun LazyListScope.groupInfoHeaderItems(
    group: Group,
    t: Palette,
    isAdmin: Boolean,
    mine: Boolean,
    launcher: ManagedActivityResultLauncher<String, *>,
    gid: String,
    showInvite: MutableState<Boolean>,
) {
    // The header is a single list item, so the hero, texts and action tiles scroll as one block.
    item {
        // Admins can pick a new group picture from the avatar.
        Hero {
            // press is disabled for non-admins, so only admins open the picker, which accepts any
            // image type.
            GroupAvatar(group, size = 96.dp, modifier = Modifier.press(enabled = isAdmin) { launcher.launch("image/*") })
        }
        Text(
            group.name,
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp),
            color = t.text,
            textAlign = TextAlign.Center,
            style = T.title,
        )
        Text(
            "Group · " + plural(group.members.size, "member"),
            Modifier.fillMaxWidth(),
            color = t.muted,
            textAlign = TextAlign.Center,
            style = T.body,
        )
        if (group.about.isNotBlank()) {
            Text(
                group.about,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp, vertical = 10.dp),
                color = t.text,
                textAlign = TextAlign.Center,
                style = T.body,
            )
        }

        Row(Modifier.padding(horizontal = 14.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ActionTile(Ic.chat, "Chat", Modifier.weight(1f)) { Nav.openChat(gid) }
            // Voice and video join the group call after Perms.forCall grants permissions; video
            // asks with true.
            ActionTile(Ic.phone, "Voice", Modifier.weight(1f)) { Perms.forCall(false) { GroupCalls.join(gid, false) } }
            ActionTile(Ic.video, "Video", Modifier.weight(1f)) { Perms.forCall(true) { GroupCalls.join(gid, true) } }
            // Only admins get the Invite tile, so four tiles share the row instead of three.
            if (isAdmin) ActionTile(Ic.qr, "Invite", Modifier.weight(1f)) { showInvite.value = true }
        }
    }
    item {
        Row(Modifier.fillMaxWidth().padding(end = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Members", Modifier.weight(1f))
            // The add button shows only to those who may add ([mine]: the group's admins) and
            // only below 100 members, so it is hidden once the list reaches 100.
            if (mine && group.members.size < 100) {
                Text(
                    "+ Add",
                    Modifier.padding(top = 14.dp).press { Nav.push(Route.AddMembers(gid)) }.padding(8.dp),
                    color = t.accent, style = T.bodyB,
                )
            }
        }
    }
}

/**
 * Avatar that opens the system photo picker limited to images, but only while editing. Outside
 * editing, the tap does nothing.
 */
@Composable
private fun groupInfoScreenAvatar(
    group: Group,
    editing: Boolean,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, @JvmSuppressWildcards Uri?>,
) {
    GroupAvatar(
        g = group,
        size = 120.dp,
        modifier =
            Modifier.press(onClick = {
                if (editing) {
                    launcher.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                }
            }),
    )
}

/**
 * Stores a picked image uri so the cropper opens. A null from a cancelled pick is ignored.
 */
private fun onGroupPhotoPicked(pickedPhoto: MutableState<Uri?>, uri: Uri?) {
    if (uri != null) {
        pickedPhoto.value = uri
    }
}

private fun uploadGroupPhoto(pickedPhoto: MutableState<Uri?>, chatId: String, f: File) {
    // Clearing the uri first closes the cropper before the upload runs.
    pickedPhoto.value = null
    // Repo.uploadAvatarFile receives the file and a suspend callback with the resulting url, which
    // is set as the group's avatar.
    Repo.uploadAvatarFile(f) { url -> updateGroupAvatar(chatId, url) }
}

/**
 * Sends the new avatar url, applies the returned group and confirms with a toast. Failures are not
 * caught here.
 */
private suspend fun updateGroupAvatar(id: String, avatar: String?) {
    Repo.applyGroup(Api.updateGroup(id, "avatar" to avatar))
    Repo.toast("Group photo updated")
}

/** The picked photo, shown as it will be cut: the centred square, saved as a JPEG for upload. */
@Composable
private fun AvatarCropper(uri: Uri, onDismiss: () -> Unit, onCropped: (File) -> Unit) {
    val ctx = LocalContext.current
    // Decoding is remembered per uri. A null stream, a thrown error or an image BitmapFactory
    // cannot decode all leave bmp null.
    val bmp = remember(uri) {
        runCatching { ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    Sheet(onDismiss, "Group photo") {
        // An unreadable photo shows an error and no button.
        if (bmp == null) Empty(Ic.alert, "Couldn’t open this photo")
        else {
            val side = minOf(bmp.width, bmp.height)
            // Takes the largest centred square: a 4000×3000 photo gives side 3000 and offsets 500
            // and 0.
            val square = remember(bmp) { Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side) }
            Image(square.asImageBitmap(), null, Modifier.align(Alignment.CenterHorizontally).size(220.dp).clip(CircleShape))
            Btn("Use photo", {
                val out = File(ctx.cacheDir, "group_avatar.jpg")
                // The square is scaled to at most 512 px a side and written as JPEG at quality 88;
                // a 300 px square stays 300. The file name is fixed, so each crop overwrites the
                // last one.
                out.outputStream().use { Bitmap.createScaledBitmap(square, minOf(side, 512), minOf(side, 512), true).compress(Bitmap.CompressFormat.JPEG, 88, it) }
                // onCropped runs only after use has written and closed the file.
                onCropped(out)
            }, Modifier.fillMaxWidth().padding(16.dp))
        }
    }
}

@Composable
private fun groupRetryButton(reloadKey: MutableState<Int>) {
    // Incrementing the counter changes the LaunchedEffect key in GroupInfoScreen, which reruns the
    // fetch.
    Btn("Try again", { reloadKey.value = reloadKey.value + 1 }, icon = Ic.refresh)
}

/**
 * The pencil shows only when canManage is true and opens the edit sheet.
 */
@Composable
private fun RowScope.groupInfoTopBarActions(canManage: Boolean, editing: MutableState<Boolean>) {
    if (canManage) {
        IconBtn(Ic.pencil, { editing.value = true })
    }
}

// Owner first, then admins, then everyone else.
private fun memberRoleSortKey(group: Group, userId: String): Comparable<*> =
    if (userId == group.owner) 0 else if (group.admins.contains(userId)) 1 else 2

/**
 * Second sort key is the lower-cased display name, so capitals don't split the order. Ids without
 * a known user sort as an empty name, ahead of named members of the same role.
 */
private fun nameSortKey(us: State<Map<String, User>>, userId: String): Comparable<*> =
    us.value[userId]?.name?.lowercase() ?: ""

/**
 * Shared media of the group chat, drawn as a list item.
 */
@Composable
private fun LazyItemScope.groupSharedMediaItem(chatId: String) {
    SharedMedia(chatId)
}

@Composable
private fun ColumnScope.privateGroupRow(group: Group, scope: CoroutineScope, chatId: String) {
    // The switch shows the repo's isPrivate, so it flips only after the update returns and is
    // applied.
    SwitchRow(Ic.lock, "Private group", "Fernway moderators can’t read its messages", group.isPrivate) { on -> scope.launch { setGroupPrivate(chatId, on) } }
}

/**
 * Failures toast the error message, falling back to empty text when there is none.
 */
private suspend fun setGroupPrivate(id: String, on: Boolean) {
    runCatching { Repo.applyGroup(Api.updateGroup(id, "private" to on)) }
        .onFailure { Repo.toast(it.message ?: "") }
}

@Composable
private fun ColumnScope.leaveDeleteRows(isOwner: Boolean, showLeave: MutableState<Boolean>, showDelete: MutableState<Boolean>) {
    SetRow(Ic.exit, "Leave group", danger = true, onClick = { showLeave.value = true })
    // Only the owner can delete, so only they see that row.
    if (isOwner) {
        Divider()
        SetRow(Ic.trash, "Delete group", danger = true, onClick = { showDelete.value = true })
    }
}

// [toAdmin] is the role wanted; setGroupAdmin takes the role held now.
private fun memberRoleChanged(scope: CoroutineScope, chatId: String, member: User, toAdmin: Boolean) {
    scope.launch { setGroupAdmin(chatId, member, !toAdmin) }
}

/**
 * Api.setAdmin receives the negation of isAdm. Together with memberRoleChanged's own negation, the
 * value sent is the wanted role, e.g. Make admin sends true.
 */
private suspend fun setGroupAdmin(id: String, user: User, isAdm: Boolean) {
    runCatching { Repo.applyGroup(Api.setAdmin(id, user.id, !isAdm)) }
        .onFailure { Repo.toast(it.message ?: "") }
}

// Hand the group to someone else, then apply the returned group view.
private suspend fun transferOwner(groupId: String, user: User) {
    // The success toast runs only if applyGroup returns without throwing, since both sit in the
    // same runCatching.
    runCatching { Repo.applyGroup(Api.transferOwner(groupId, user.id)); Repo.toast("${user.name} is now the owner") }
        .onFailure { Repo.toast(it.message ?: "") }
}

/**
 * Launches the removal on the screen's scope. The row stays until the reloaded group is applied.
 */
private fun removeMember(scope: CoroutineScope, chatId: String, member: User) {
    scope.launch { removeMemberAndReload(chatId, member) }
}

// Drop a member, then reload the group so the list on screen is current.
private suspend fun removeMemberAndReload(groupId: String, user: User) {
    // If removal fails, the reload is skipped and only the error is toasted. On success, the
    // freshly fetched group replaces the cached one.
    runCatching { Api.removeMember(groupId, user.id); Api.group(groupId) }
        .onSuccess { Repo.applyGroup(it) }
        .onFailure { Repo.toast(it.message ?: "") }
}

/**
 * Launches the delete on the screen's scope.
 */
private fun confirmDeleteGroup(scope: CoroutineScope, chatId: String) {
    scope.launch { deleteGroupAction(chatId) }
}

/* ---------- Edit group ---------- */

@Composable private fun EditGroupSheet(chatId: String, name: String, description: String, onClose: () -> Unit) {
    // remember has no key, so the fields keep their text across recompositions and start from the
    // passed values each time the sheet enters composition.
    val n = remember { mutableStateOf(name) }
    val d = remember { mutableStateOf(description) }
    val uploading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Sheet(onClose, "Edit group") {
        editGroupSheetContent(scope, chatId, onClose, n, d, uploading, this)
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
        Field(name.value, { value -> name.value = value }, "Group name", Modifier.fillMaxWidth())
        // Bigger box for the description — it's not a one-liner.
        Field(description.value, { value -> description.value = value }, "Description", Modifier.fillMaxWidth(),
            singleLine = false, minLines = 4)
        // Saving marks the sheet busy before launching, and saveGroupSheet clears the flag.
        Btn("Save", onClick = { saving.value = true; scope.launch { saveGroupSheet(id, name, description, onSave, saving) } },
            modifier = Modifier.fillMaxWidth(),
            busy = saving.value,
            enabled = name.value.isNotBlank())
    }
}

/**
 * Saves the trimmed name and about text and applies the returned group. On success it toasts and
 * closes the sheet; on failure it toasts and stays open. busy is cleared after either outcome.
 */
private suspend fun saveGroupSheet(
    id: String,
    name: MutableState<String>,
    about: MutableState<String>,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>
) {
    runCatching {
        Repo.applyGroup(Api.updateGroup(id, "name" to name.value.trim(), "about" to about.value.trim()))
    }.onSuccess {
        Repo.toast("Saved"); onDismiss()
    }.onFailure { Repo.toast(it.message ?: "Couldn\u2019t save. Try again.") }
    busy.value = false
}

/* ---------- Invite link ---------- */

/** Invite sheet. Fetches an invite code for the group and builds the join link from it;
 *  on failure the error message is kept and the code is set to empty. */
@Composable
private fun InviteSheet(id: String, isOpen: Boolean, onDismiss: () -> Unit) {
    // isOpen is passed on as canExpire, which gates the make-new-link action. GroupInfoScreen
    // passes whether the viewer is an admin.
    val palette = p
    val context = LocalContext.current
    // code is null while loading, the invite code once fetched, and empty after a failure. So link
    // stays null both while waiting and after a failure.
    val code = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        // The first fetch passes false; making a new link passes true.
        runCatching { Api.invite(id, false).code }
            .onSuccess { code.value = it }
            .onFailure { failed.value = it.message ?: "Couldn’t get the invite link."; code.value = "" }
    }
    // The join link is a fixed web address with the code appended as the join parameter.
    val link = code.value?.takeIf { it.isNotEmpty() }?.let { "https://web.invites.example/?join=$it" }
    Sheet(onDismiss, "Invite link") {
        inviteSheetContent(link, palette, isOpen, scope, id, failed, context, code)
    }
}

/**
 * Invite sheet body: the error, a spinner while there is no link, or the QR code with the link
 * text, copy and share buttons and, when allowed, the action that replaces the link.
 */
@Composable
private fun ColumnScope.inviteSheetContent(
    link: String?,
    palette: Palette,
    canExpire: Boolean,
    scope: CoroutineScope,
    groupId: String,
    errorState: MutableState<String?>,
    context: Context,
    linkState: MutableState<String?>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val err = errorState.value
        // An error wins over everything else, so a failed first fetch never shows the empty code
        // as a link.
        when {
            err != null -> Empty(Ic.alert, "No invite link", err)
            link == null -> Spinner()
            else -> {
                // The QR bitmap is built once per link at the default 600 px and rebuilt only when
                // the link changes.
                val bmp = remember(link) { qr(link).asImageBitmap() }
                AnimatedVisibility(
                    visible = true,
                    enter = scaleIn(Motion.pop(), initialScale = 0f) + fadeIn(),
                ) {
                    with(this) { inviteSheetImage(bmp) }
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    link,
                    style = T.small,
                    color = palette.muted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Copying puts the link on the system clipboard as a plain-text clip and
                    // confirms with a toast.
                    val onClick = remember(context, link) { {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("invite", link))
                        Repo.toast("Link copied")
                    } }
                    Btn("Copy", onClick, Modifier.weight(1f), false, icon = Ic.copy)
                    // Share sends the link through the system chooser.
                    val onShare = remember(context, link) { { shareLink(context, link) } }
                    Btn("Share", icon = Ic.share, modifier = Modifier.weight(1f), onClick = onShare)
                }
                if (canExpire) {
                    // makeNewInviteLink writes its result into linkState, which feeds link here, so
                    // the QR and buttons refresh when that value arrives.
                    val onClick = remember(scope, groupId) { {
                        scope.launch { makeNewInviteLink(groupId, linkState) }
                        // The trailing Unit makes the lambda return Unit instead of the Job from
                        // launch, matching the click handler's type.
                        Unit
                    } }
                    Text(
                        "Make a new link",
                        style = T.bodyB,
                        color = palette.danger,
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .press(onClick = onClick)
                            .padding(8.dp),
                    )
                }
            }
        }
    }
}

/**
 * QR image on a white, rounded 220 dp card, with 10 dp of padding around the code.
 */
@Composable
private fun AnimatedVisibilityScope.inviteSheetImage(bm: ImageBitmap) {
    Image(
        bitmap = bm,
        contentDescription = "QR code",
        modifier =
            Modifier.size(220.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .padding(10.dp),
    )
}

/**
 * Asks the server for a new code and stores it in the sheet's code state, which redraws the QR and
 * link. On failure the current code stays.
 */
private suspend fun makeNewInviteLink(groupId: String, code: MutableState<String?>) {
    runCatching { Api.invite(groupId, true).code }
        .onSuccess { code.value = it; Repo.toast("New link made. The old one no longer works.") }
        .onFailure { Repo.toast(it.message ?: "Couldn’t make a new link.") }
}

/* ---------- Join by invite ---------- */

@Composable
fun JoinScreen(code: String) {
    val palette = p
    // info holds the preview, error a load failure, and joining the join button's busy state.
    val info = remember { mutableStateOf<InvitePreview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val joining = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on code, so a new invite code cancels the pending preview and fetches again. Any
    // failure is caught and its message, or a fixed text when it has none, is shown in place of
    // the preview.
    LaunchedEffect(code) {
        runCatching { Api.invitePreview(code) }.fold({ info.value = it }, { error.value = it.message ?: "Couldn’t load this invite." })
    }

    Screen {
        joinScreenContent(palette, scope, code, error, info, joining)
    }
}

/**
 * Join screen body: the invalid-link error, a spinner, or the group preview with a button to join
 * or open it.
 */
@Composable
private fun ColumnScope.joinScreenContent(
    palette: Palette,
    scope: CoroutineScope,
    token: String,
    errorState: MutableState<String?>,
    previewState: MutableState<InvitePreview?>,
    joiningState: MutableState<Boolean>,
) {
    TopBar(title = "Group invite")
    Column(
        Modifier
            .fillMaxWidth()
            .padding(30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val err = errorState.value
        val p = previewState.value
        // An error takes precedence over any preview. No preview and no error means still loading.
        when {
            err != null -> Empty(Ic.alert, "Link not valid", err)
            p == null -> Spinner()
            else -> {
                Hero { joinScreenAvatar(p) }
                Text(p.name, style = T.title, color = palette.text, textAlign = TextAlign.Center)
                Text(plural(p.members, "member"), style = T.body, color = palette.muted)
                if (p.about.isNotBlank()) {
                    Text(
                        p.about,
                        style = T.body,
                        color = palette.text,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                Spacer(Modifier.height(24.dp))
                // The button reads Open group for members and Join group otherwise. Its handler is
                // remembered per preview, scope and code.
                Btn(
                    if (p.joined) "Open group" else "Join group",
                    modifier = Modifier.fillMaxWidth(),
                    busy = joiningState.value,
                    onClick = remember(p, scope, token) { { onJoinTapped(p, scope, joiningState, token) } },
                )
            }
        }
    }
}

@Composable
private fun joinScreenAvatar(preview: InvitePreview) {
    // Without an avatar url, the group icon is drawn as the avatar's label.
    Avatar(
        name = preview.name,
        hue = preview.hue,
        url = preview.avatar,
        size = 110.dp,
        label = if (preview.avatar.isEmpty()) Ic.group else null,
    )
}

// Opens the chat when already a member, otherwise sends the join request.
internal fun onJoinTapped(preview: InvitePreview, scope: CoroutineScope, joining: MutableState<Boolean>, code: String) {
    // Members go straight to the chat without sending a request.
    if (preview.joined) {
        Nav.replace(Route.Chat(preview.id))
    } else {
        // Set before launching so the flag is already true when the request starts; joinGroup
        // receives the state and owns it from here.
        joining.value = true
        scope.launch { joinGroup(code, joining) }
    }
}

// Joining hands back the group's view; applyGroup seeds the cache from it, then straight into the chat.
private suspend fun joinGroup(code: String, busy: MutableState<Boolean>) {
    // The view is applied to the repo first, then its group id is used to open the chat.
    runCatching { Api.join(code) }
        .onSuccess { view ->
            Repo.applyGroup(view)
            Nav.replace(Route.Chat(view.group.id))
        }
        .onFailure { Repo.toast(it.message ?: "") }
    // busy is cleared after success or failure, so a failed join lets the user try again.
    busy.value = false
}

/**
 * Deletes the group on the server. Only on success is it removed from both the groups and chats
 * maps and the app sent home. On failure it toasts and leaves everything as it was.
 */
internal suspend fun deleteGroupAction(id: String) {
    runCatching { Api.deleteGroup(id) }
        .onSuccess { Repo.groups.value = Repo.groups.value - id; Repo.chats.value = Repo.chats.value - id; Nav.home() }
        .onFailure { Repo.toast(it.message ?: "") }
}
