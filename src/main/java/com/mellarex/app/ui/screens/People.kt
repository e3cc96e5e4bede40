package com.mellarex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mellarex.app.data.Api
import com.mellarex.app.data.Message
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Btn
import com.mellarex.app.ui.Field
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.ThumbImage
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.p
import com.mellarex.app.ui.press
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A photo/video tile in the profile grid; tapping it opens the media viewer. */
@Composable
private fun MediaTile(msg: Message) {
    // A message without a file renders nothing, so its grid cell stays empty.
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
        // Only images load the full file over the thumbnail. Other kinds keep the thumbnail and
        // get a centred play icon.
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
    allPeople: State<List<ContactItem>>,
    palette: Palette,
    people: List<ContactItem>,
    buttonText: String,
    scope: CoroutineScope,
    onConfirm: suspend (List<String>, String) -> Unit,
    confirming: MutableState<Boolean>
) {
    TopBar(title, subtitle = if (picked.isEmpty()) "Pick people" else "${picked.size} picked")
    if (isGroup) {
        Field(groupName.value, { groupName.value = it }, "Group name", Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), leadingIcon = Ic.group)
    }
    Field(search.value, { search.value = it }, "Search by name or @username", Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), leadingIcon = Ic.search)
    // The picked strip only shows when something is picked, and stops growing at 220dp, after
    // which it scrolls.
    AnimatedVisibility(visible = picked.isNotEmpty()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 220.dp)
                .background(palette.card)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            // Ids are keys here. The toggle below adds an id only when it is absent, so keys stay
            // unique.
            items(picked.toList(), key = { it }) { id ->
                val title = allPeople.value.firstOrNull { it.id == id }?.best() ?: "Picked"
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(title, color = palette.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Box(Modifier.size(32.dp).press(onClick = { picked.remove(id) }), contentAlignment = Alignment.Center) {
                        Icon(Ic.close, "Remove", Modifier.size(18.dp), tint = palette.muted)
                    }
                }
            }
        }
    }
    // weight(1f) gives the list the height left after the header fields and the picked strip.
    Box(Modifier.weight(1f)) {
        LazyColumn(
            contentPadding = PaddingValues(bottom = 100.dp),
        ) {
            if (people.isEmpty()) {
                item {
                    Empty(Ic.person, "No contacts yet", "People you message will appear here.")
                }
            } else {
                // Names can repeat, so the index is appended to keep keys unique within the list.
                itemsIndexed(people, key = { index, item -> "${item.best()}_$index" }) { index, c ->
                    PersonRow(
                        c,
                        selected = picked.contains(c.id),
                        onTap = {
                            if (picked.contains(c.id)) picked.remove(c.id) else picked.add(c.id)
                        },
                    )
                    // Dividers go between rows only, never after the last one.
                    if (index < people.lastIndex) HorizontalDivider(color = palette.line)
                }
            }
        }
        // The button is overlaid on the list's bottom edge. The list's 100dp bottom padding keeps
        // the last row reachable above it. Confirm needs at least one pick, and a non-blank name
        // for groups. The click handler repeats the empty check on a snapshot of the ids.
        Btn(
            buttonText,
            onClick = {
                val ids = picked.toList()
                if (ids.isEmpty()) return@Btn
                scope.launch {
                    confirming.value = true
                    // The finally block clears the loading state even when onConfirm throws or the
                    // coroutine is cancelled, so the button cannot stay stuck loading.
                    try {
                        onConfirm(ids, groupName.value)
                    } finally {
                        confirming.value = false
                    }
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
            loading = confirming.value,
            enabled = picked.isNotEmpty() && (!isGroup || groupName.value.isNotBlank()),
        )
    }
}
