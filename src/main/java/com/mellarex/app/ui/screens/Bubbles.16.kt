package com.mellarex.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.mellarex.app.call.Calls
import com.mellarex.app.data.Api
import com.mellarex.app.data.CallInfo
import com.mellarex.app.data.FileRef
import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.Poll
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Stills
import com.mellarex.app.ui.Sheet
import com.mellarex.app.ui.p
import java.io.File
import kotlinx.coroutines.launch

@Composable
private fun VideoStill(ref: FileRef, modifier: Modifier, visible: Boolean = true) {
    // A recorded local poster counts only while its file still exists, so a deleted file falls
    // through to the remote poster or a generated still.
    val local = ref.localPoster.takeIf { it.isNotEmpty() && File(it).exists() }
    val stored by Stills.ready.collectAsState()
    LaunchedEffect(ref.id, ref.poster, visible) {
        // A still is requested only when there is no poster at all and the view is visible. Keying
        // on visible repeats the check when it scrolls back into view.
        if (local == null && ref.poster.isEmpty() && visible) Stills.want(ref.id)
    }
    if (local != null) AsyncImage(model = File(local), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    else if (ref.poster.isNotEmpty() && !Repo.lowData()) AsyncImage(model = Api.fileUrl(ref.poster), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    else stored[ref.id]?.let { AsyncImage(model = File(it), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
}

// Cells per row for an album of n items: small counts get fixed layouts, larger ones
// lead with the remainder and fill the rest with rows of three.
private fun albumRows(n: Int): List<Int> = when {
    n <= 2 -> listOf(n)
    n == 3 -> listOf(1, 2)
    n == 4 -> listOf(2, 2)
    else -> {
        // The remainder row leads. For 7 items the rows are [1, 3, 3], for 5 they are [2, 3], and
        // for 6 they are [3, 3].
        val first = if (n % 3 == 0) 3 else n % 3
        listOf(first) + List((n - first) / 3) { 3 }
    }
}

// Starts loading the file unless a load is already running or the message is still pending.
private fun fileContentClick(message: Message, loading: MutableState<Boolean>, context: Context, ref: FileRef) {
    if (!loading.value && !message.pending) {
        // The flag is set before launching, so a second tap before the coroutine starts is
        // ignored.
        loading.value = true
        Repo.scope.launch { fileContentDownload(context, ref, loading) }
    }
}

// Toggles option id; multi-choice polls add or remove it, single-choice polls replace the selection.
private fun pollVote(message: Message, poll: Poll, hasMe: Boolean, ids: List<Int>, id: Int) {
    if (message.pending) return
    // With a single choice, tapping your current option clears the vote. For example, with multi,
    // ids [1, 2] and id 2 already chosen, the vote sent is [1].
    val target = if (poll.multi) if (hasMe) ids - id else ids + id else if (hasMe) emptyList() else listOf(id)
    Repo.vote(message, target)
}

// Faces of the people who have seen a message, with a sheet listing them.
// readers, when given, replaces the list derived from the message.
@Composable
private fun SeenFaces(message: Message, group: Group?, readers: List<String>? = null) {
    val palette = p
    val groupReads by Repo.groupReads.collectAsState()
    val users = Repo.users.collectAsState()
    // Read the group's entry so this recomposes when the group's read set changes.
    group?.let { groupReads[it.id] }
    val seen = readers ?: when {
        group != null -> Repo.seenBy(message, group)
        // In a one-to-one chat the recipient appears only once readAt is set.
        message.readAt != null -> listOf(message.to)
        else -> emptyList()
    }
    // The state object is passed on so the face row can open the sheet that this function shows.
    val sheetState = remember { mutableStateOf(false) }
    var sheet by sheetState
    AnimatedVisibility(seen.isNotEmpty(), enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
        seenFacesContent(sheetState, seen, palette, users, this@AnimatedVisibility)
    }
    if (sheet) SeenSheet(message, group) { sheet = false }
}

// Sheet listing who has seen a message.
@Composable
fun SeenSheet(m: Message, group: Group?, onDismiss: () -> Unit) {
    val palette = p
    val groupReads = Repo.groupReads.collectAsState()
    val users = Repo.users.collectAsState()
    Sheet(onDismiss, "Seen by") {
        seenSheetContent(group, m, palette, users, onDismiss, groupReads, this@Sheet)
    }
}

private fun callCardStart(target: String, call: CallInfo) {
    Calls.start(target, call.video)
}
