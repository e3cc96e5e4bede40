/*
 * Private composable fragments for the group info, invite, join, people picker, profile and share
 * screens. Each one lays out a small fixed piece, such as an avatar, a card pair, a QR image or a
 * list container, and hands the rest to a companion function named after it. State holders pass
 * through unchanged. Flags like saving, confirmLeave, confirmDelete, pendingOut and pendingTo are
 * MutableState objects owned by the callers, so writes made further down reach the screen that
 * created them. None of these functions remembers state of its own.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellarex.app.MainActivity
import com.mellarex.app.data.Group
import com.mellarex.app.data.InvitePreview
import com.mellarex.app.data.StoriesResp
import com.mellarex.app.data.User
import com.mellarex.app.ui.Avatar
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.GroupAvatar
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.T
import com.mellarex.app.ui.TopBar
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.p
import com.mellarex.app.ui.plural
import com.mellarex.app.ui.press
import kotlinx.coroutines.CoroutineScope

// Screen content of the group info screen: top bar and the scrolling list.
@Composable
private fun ColumnScope.groupInfoScreenBody(
    group: Group,
    editing: Boolean,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, @JvmSuppressWildcards Uri?>,
    palette: Palette,
    code: String,
    groupState: State<*>,
    isOwner: Boolean,
    scope: CoroutineScope,
    topBarState: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // The title is left empty. The action callback forwards the current editing flag and
    // topBarState to groupInfoScreenTopBar, so what the action does is decided there.
    TopBar(title = "", onAction = { groupInfoScreenTopBar(editing, topBarState) })
    // The 40dp bottom content padding leaves empty space after the last item inside the scroll
    // area.
    LazyColumn(contentPadding = PaddingValues(bottom = 40.dp)) {
        // Every row comes from groupInfoScreenContent. It gets the same holders, so saving,
        // showShare and the confirm flags it sets are seen by the screen that owns them.
        groupInfoScreenContent(
            group,
            palette,
            editing,
            launcher,
            code,
            showShare,
            groupState,
            saving,
            isOwner,
            scope,
            confirmLeave,
            confirmDelete,
        )
    }
}

@Composable
private fun groupInfoScreenAvatar(
    group: Group,
    editing: Boolean,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, @JvmSuppressWildcards Uri?>,
) {
    // Tapping launches the image-only media picker only while editing; outside edit mode the press
    // handler does nothing. The picked Uri goes to whatever callback the launcher was registered
    // with.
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

@Composable
private fun LazyItemScope.groupInfoScreenItem(
    editing: Boolean,
    g: Group,
    scope: CoroutineScope,
    code: String,
    confirmLeave: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    Spacer(Modifier.height(16.dp))

    // The extra card built by groupInfoScreenItemCard, which needs the scope and code, appears
    // only in edit mode, above the card shown in both modes.
    if (editing)
        Card(modifier = Modifier.padding(bottom = 12.dp)) {
            groupInfoScreenItemCard(g, scope, code)
        }
    Card {
        // editing is passed on so the body card can differ by mode, and the two confirm flags are
        // handed down for it to set.
        groupInfoScreenItemBody(editing, confirmLeave, confirmDelete)
    }
}

@Composable
private fun AnimatedVisibilityScope.inviteSheetImage(bm: ImageBitmap) {
    // The order matters: clip first, so the white background fills the rounded 220dp shape, then
    // padding, so the code sits 10dp inside that white area whatever the theme colours are.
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

@Composable
private fun joinScreenAvatar(preview: InvitePreview) {
    // label is Ic.group only when preview.avatar is empty; otherwise it is null.
    Avatar(
        name = preview.name,
        hue = preview.hue,
        url = preview.avatar,
        size = 110.dp,
        label = if (preview.avatar.isEmpty()) Ic.group else null,
    )
}

@Composable
private fun AnimatedVisibilityScope.peoplePickerRow(
    showOnMap: State<Map<String, Boolean>>,
    palette: Palette,
    sel: SnapshotStateList<String>,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // peoplePickerRowItems builds the items from sel and showOnMap. This row only sets the
        // 14dp/6dp padding and the 10dp gaps.
        peoplePickerRowItems(sel, palette, showOnMap)
    }
}

@Composable
private fun profileScreenAvatar(
    user: User,
    hasStories: Boolean,
    userId: String,
    storiesState: State<StoriesResp>,
) {
    // A tap calls Nav.showStories with a one-element list holding userId and start index 0, and
    // only when hasStories is true.
    UserAvatar(
        user,
        128.dp,
        modifier = Modifier.press(onClick = { if (hasStories) Nav.showStories(listOf(userId), 0) }),
        // 1 while one of the user's stories is unseen, else 2; 0 when hasStories is false
        ring =
            if (hasStories) {
                // Example: with two stories owned by userId, one seen and one unseen, any() is
                // true and the ring is 1. Once both are seen it becomes 2. Stories with another
                // owner never affect the result.
                if (profileScreenStories(storiesState).stories.any { it.owner == userId && !it.seen }) 1 else 2
            } else 0,
    )
}

@Composable
private fun LazyItemScope.profileScreenItem(
    userId: String,
    isSelf: Boolean,
    pendingOut: MutableState<User?>,
    pendingTo: MutableState<User?>,
) {
    Spacer(Modifier.height(16.dp))
    // The two nullable User holders are passed through so profileScreenItemCard can write to them
    // for the caller.
    Card { profileScreenItemCard(userId, isSelf, pendingOut, pendingTo) }
}

@Composable
private fun ColumnScope.profileScreenSheetNote(palette: Palette) {
    // Fixed explanatory text in the muted colour, using the 22dp side margin also used by
    // shareSheet's texts. The spacer below adds 10dp after it.
    Text(
        "This account belongs to a notable person or organisation (an influencer, actor, politician, company…) and was confirmed by Brightpath.",
        style = T.body,
        color = palette.muted,
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
    )
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun ColumnScope.shareSheet(
    shared: MainActivity.Shared,
    queryState: State<*>,
    onClose: () -> Unit,
    peopleState: State<*>,
) {
    // The shared text is shown only when it has a non-whitespace character, cut to three lines
    // with an ellipsis. This uses p.muted rather than a passed palette.
    if (shared.text.isNotBlank())
        Text(
            shared.text,
            style = T.small,
            color = p.muted,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 22.dp),
        )
    if (shared.uris.isNotEmpty())
        // For shared files only a count is shown, built by plural from the number of uris.
        Text(
            plural(shared.uris.size, "file"),
            style = T.small,
            color = p.muted,
            modifier = Modifier.padding(horizontal = 22.dp),
        )
    // The list is capped at 480dp tall so the sheet stays bounded. shareSheetList builds the rows
    // from queryState and peopleState and receives onClose.
    LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
        shareSheetList(queryState, shared, onClose, peopleState)
    }
}
