package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.GroupCallState
import com.mellarex.app.data.Message
import com.mellarex.app.data.Repo
import com.mellarex.app.data.User
import com.mellarex.app.data.shortTime
import com.mellarex.app.data.ts
import com.mellarex.app.ui.AnimatedEmoji
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.T
import com.mellarex.app.ui.UserAvatar
import com.mellarex.app.ui.press

// ---- Reactions sheet content (who reacted) ----
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.ReactionsSheetContent(
    rows: List<Pair<String, String>>, palette: Palette, m: Message,
    dismiss: () -> Unit, meState: State<User?>, usersState: State<Map<String, User>>
) {
    // An empty list shows only this notice. The loop then draws nothing, but the bottom spacer is
    // still added.
    if (rows.isEmpty()) {
        Text("No reactions yet.", color = palette.muted, style = T.body,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp))
    }
    // Only the first 50 reactions get rows, which keeps the sheet's composition bounded. The
    // remainder is summarised below, so 73 reactions draw 50 rows plus "and 23 more".
    rows.take(50).forEach { (uid, emoji) ->
        val person = if (uid == Repo.myId) meState.value else usersState.value[uid]
        // A reaction with no entry in reactedAt gets a null time, and its row then shows only the
        // name.
        val whenMs = m.reactedAt[uid]?.let { ts(it) }
        val whenTxt = whenMs?.let { shortTime(it) }
        // Tapping your own row does nothing. Tapping anyone else's row dismisses the sheet before
        // pushing their profile route.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .press(scale = 0.98f, onClick = {
                    if (uid != Repo.myId) { dismiss(); Nav.push(Route.Profile(uid)) }
                })
                .padding(horizontal = 18.dp, vertical = 8.dp)
        ) {
            // person is null when the user is absent from usersState or meState is empty, so the
            // avatar must accept null.
            UserAvatar(person, size = 40.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Your own row always reads "You", even if meState holds a name. A user missing
                // from usersState reads "Someone".
                val nm = if (uid == Repo.myId) "You" else (person?.name ?: "Someone")
                Text(nm, color = palette.text, style = T.bodyB, maxLines = 1)
                if (whenTxt != null) Text(whenTxt, color = palette.muted, style = T.small)
            }
            AnimatedEmoji(emoji, size = 28.dp)
        }
    }
    // This count assumes the same cap of 50 used by take above, so both numbers must change
    // together.
    if (rows.size > 50) Text("and ${rows.size - 50} more", color = palette.muted,
        style = T.small, modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp))
    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
}

/**
 * These callbacks do nothing when invoked.
 */
private val bubbleOnMessage: (Message) -> Unit = {}
private val bubbleOnText: (String) -> Unit = {}
private val bubbleOnLayout: (LayoutCoordinates) -> Unit = {}

// State readers and setters used by the bubbles.
private fun bubbleMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun setBubbleIndex(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun reactionsFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setReactionsFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun seenFacesFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setSeenFacesFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFileContentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun bubbleMap6(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun bubbleMap7(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun bubbleMap8(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun bubbleGroupCall(state: androidx.compose.runtime.State<GroupCallState?>): GroupCallState? = state.value

private fun mediaContentFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setMediaContentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun richTextFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setRichTextFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun seenSheetMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun seenSheetNames(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun metaMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun linkCardFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setLinkCardFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun linkCardMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun albumBubbleMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun videoStillMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun fileContentFlag(state: MutableState<Boolean>): Boolean = state.value
private fun seenFacesMap(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun seenFacesNames(state: androidx.compose.runtime.State<Map<String, Any?>>): Map<String, Any?> = state.value
private fun reactionsSheetUserMap(state: androidx.compose.runtime.State<Map<String, User>>): Map<String, User> = state.value
private fun reactionsSheetMe(state: androidx.compose.runtime.State<User?>): User? = state.value

private fun voicePlaying(state: androidx.compose.runtime.State<Playing?>): Playing? = state.value

/**
 * Any Number is narrowed to Float, so large Long or precise Double values lose precision.
 */
private fun voiceProgress(state: androidx.compose.runtime.State<Number>): Float = state.value.toFloat()

private fun pollContentFraction(state: androidx.compose.runtime.State<Number>): Float = state.value.toFloat()
