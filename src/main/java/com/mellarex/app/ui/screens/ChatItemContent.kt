/*
 * Renders one row of the chat message list by index, choosing between a day pill, an unread
 * divider, an album bubble or a single message bubble from the entry's type. Every row shares the
 * mutable `seen` set and the flash, reply, editing, menu and forward states passed in, and the
 * callbacks handed to the bubbles are built from these states. Album and message rows add their
 * ids to `seen` while composing, so a message counts as fresh only the first time its row is
 * composed. A row whose message id equals the flash value gets a rounded accent tint.
 */
package com.mellarex.app.ui.screens

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.mellarex.app.data.Group
import com.mellarex.app.data.Message
import com.mellarex.app.data.ts
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette

/**
 * Per-item content for the chat body's message list.
 */
internal class ChatItemContent(
    private val items: List<ChatEntry>,
    private val group: Group?,
    private val seenAnchor: String?,
    private val palette: Palette,
    private val seenHere: Map<String, List<String>>,
    private val bubbleBounds: HashMap<String, androidx.compose.ui.layout.LayoutCoordinates>,
    private val chat: String,
    private val rows: List<ChatEntry>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val who: String?,
    private val seen: HashSet<String>,
    private val flash: androidx.compose.runtime.MutableState<String?>,
    private val reply: androidx.compose.runtime.MutableState<Message?>,
    private val editing: androidx.compose.runtime.MutableState<Message?>,
    private val menuFor: androidx.compose.runtime.MutableState<Message?>,
    private val forward: androidx.compose.runtime.MutableState<Message?>,
    private val newestAtEntry: Long,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        // `i` must be a valid index into `items`, or this lookup throws.
        when (val item = items[i]) {
            is ChatEntry.Day -> DayPill(item.label)
            is ChatEntry.Unread -> UnreadDivider(item.n)
            is ChatEntry.Album -> {
                // Marks each album message's id and cid as seen, so a later Msg row for any of
                // them is never treated as fresh.
                item.ms.forEach { seen += it.id; seen += it.cid }
                val ms = item.ms; val first = item.first; val last = item.last
                // In a group, the seen marker goes on the last album message someone
                // has seen; otherwise it follows the seen anchor.
                val seenHereId = if (group != null) ms.lastOrNull { seenHere[it.id] != null }?.id else seenAnchor
                // Disables the fade-in, uses the snappy placement spec and fades out over 160 ms,
                // the same as single messages.
                val modifier = with(scope) {
                    Modifier.animateItem(fadeInSpec = null, placementSpec = Motion.snappy(),
                        fadeOutSpec = tween(160))
                }.let { base ->
                    if (flash.value != null && ms.any { it.id == flash.value }) {
                        // Tints the whole album when any one of its messages is the flashed one.
                        base.clip(RoundedCornerShape(18.dp))
                            .background(palette.accent.copy(0.18f))
                    } else base
                }
                // Keyed on group, seenHere and seenAnchor, so the lookup is rebuilt whenever any
                // of them changes.
                val seenOf = remember(group, seenHere, seenAnchor) { SeenLookup(group, seenHere, seenAnchor) }
                AlbumBubble(ms, group, first, last, seenHereId, seenOf,
                    onReply = remember { ReplyAndClearEdit(reply, editing) },
                    onMenu = remember { MenuForSetter(menuFor) },
                    onPlaced = remember(bubbleBounds) { BubbleBoundsSetter(bubbleBounds) },
                    modifier = modifier,
                    onSecondAct = remember { ForwardSetter(forward) })
            }
            is ChatEntry.Msg -> {
                val m = item.m
                val first = item.first; val last = item.last
                // Computed once per message id. With newestAtEntry 1000, an unseen message at 1200
                // gives true, one at 900 gives false. Because the same block adds the ids to
                // `seen`, later recompositions keep the cached true instead of re-checking.
                val fresh = remember(m.id) {
                    (m.id !in seen && m.cid !in seen && ts(m.createdAt) > newestAtEntry)
                        .also { seen += m.id; seen += m.cid } // mark at compose time
                }
                // In a group, the seen marker shows where someone has read up to this
                // message; otherwise it sits on the seen anchor.
                val showSeen = if (group != null) seenHere[m.id] != null else (m.id == seenAnchor)
                val seenAvatars = seenFor(group, seenHere, seenAnchor, m.id)
                val modifier = with(scope) {
                    Modifier.animateItem(fadeInSpec = null, placementSpec = Motion.snappy(),
                        fadeOutSpec = tween(160))
                }.let { base ->
                    if (flash.value != null && flash.value == m.id) {
                        base.clip(RoundedCornerShape(18.dp))
                            .background(palette.accent.copy(0.18f))
                    } else base
                }
                // The position callback is keyed on the entry as well as the bounds map, so a
                // different entry gets its own recorder.
                Bubble(m, chat, group, first, last, fresh,
                    onReply = remember { ReplyAndClearEdit(reply, editing) },
                    onMenu = remember { MenuForSetter(menuFor) },
                    onSwipe = remember { ForwardSetter(forward) },
                    modifier = modifier,
                    onMention = remember(rows, coroutineScope, listState, who) {
                        MessageJump(rows, coroutineScope, listState, who, flash)
                    },
                    showSeenFaces = showSeen, seenBy = seenAvatars,
                    onPositioned = remember(bubbleBounds, item) { BubbleBoundsRecorder(bubbleBounds, item) })
            }
        }
    }
}
