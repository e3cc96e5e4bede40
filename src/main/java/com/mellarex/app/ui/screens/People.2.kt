package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.bytes
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.p
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.Spinner
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar

@Composable
private fun SharedMedia(chat: String) {
    val R = Repo
    val msgs by R.msgs.collectAsState()
    // Keyed on chat, so it runs again when the chat changes. A stored empty list counts as loaded
    // and is not fetched again.
    LaunchedEffect(chat) {
        // Load the chat's messages from local storage if they are not cached yet.
        if (msgs[chat] == null) R.msgs.value = msgs + (chat to R.local.loadMessages(chat))
    }
    val all = msgs[chat] ?: emptyList()
    // Media must have a file and must not be deleted. The list is reversed, so later messages in
    // the list show first.
    val media = all.filter { (it.kind == "image" || it.kind == "video") && !it.deleted && it.file != null }.reversed()
    val docs = all.filter { it.kind == "file" && !it.deleted }.reversed()
    // Returns before the label, so a chat with neither media nor files shows no section at all.
    if (media.isEmpty() && docs.isEmpty()) return
    // The count covers all matching items, not just the 18 tiles and 10 rows shown.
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
                    // Spacers keep tiles the same width in a short last row: 7 items make rows of
                    // 3, 3 and 1, and the last row gets 2 spacers.
                    repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // For example, 25 media give "and 7 more in the chat".
        if (media.size > 18) {
            Text(
                "and ${media.size - 18} more in the chat",
                color = p.muted,
                style = T.small,
                modifier = Modifier.padding(start = 22.dp, top = 8.dp),
            )
        }
    }
    // File rows are capped at 10 with no "more" note. A file entry with no file shows as "File",
    // size 0.
    docs.take(10).forEach { item ->
        SetRow(Ic.file, item.file?.name ?: "File", bytes(item.file?.size ?: 0), onClick = { saveToPhone(R.app, item) })
    }
}

/** Body of the group info screen: the load error with its action, or a spinner while loading. */
@Composable
private fun ColumnScope.GroupInfoContent(error: MutableState<String?>, retry: MutableState<Boolean>) {
    TopBar("Group")
    // Read once into a local so the null check smart-casts it to String.
    val groupInfoError = error.value
    if (groupInfoError != null) {
        Empty(
            Ic.alert,
            "Couldn’t load this group",
            groupInfoError,
        ) {
            groupErrorContent(retry)
        }
    } else {
        // The spinner shows whenever there is no error; there is no separate loading state.
        Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Spinner() }
    }
}
