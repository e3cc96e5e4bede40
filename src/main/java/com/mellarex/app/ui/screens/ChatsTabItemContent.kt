package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.mellarex.app.data.ChatRow
import com.mellarex.app.ui.Motion
import com.mellarex.app.ui.Palette

private class ChatsTabItemContent(
    private val items: List<String>,
    private val rows: State<List<String>>,
    private val pinned: List<String>,
    private val laterFor: MutableState<String?>,
    private val menu: MutableState<String?>,
    private val slid: Modifier,
    private val chats: State<Map<String, ChatRow>>,
    private val p: Palette,
) {
  // Swipe the whole row to mark it read or save it for later.
  @Composable
  fun invoke(
      scope: LazyItemScope,
      i: Int,
  ) {
    val cid = items[i]
    val modifier =
        listPanel(
            with(scope) {
                  // animateItem is a LazyItemScope member, so it needs the scope as receiver.
                  Modifier.animateItem(
                      fadeInSpec = Motion.enter(260),
                      placementSpec = Motion.snappy(),
                      fadeOutSpec = Motion.exit(160),
                  )
                }
                .then(slid),
            i,
            rows.value.size,
        )
    // Without waylines the row is plain; with it, the row sits inside SwipeRow.
    if (!p.waylines) {
      // A cid missing from chats renders nothing for this slot.
      val chat = chats.value[cid] ?: return
      val isPinned = cid in pinned
      // True for every row but the final one: with 5 rows, i=4 gives false.
      val lastRow = i < rows.value.size - 1
      // remember(cid) keeps the same lambda across recompositions for this cid.
      val onMore: () -> Unit = remember(cid) { { menu.value = cid } }
      com.mellarex.app.ui.screens.ChatListRow(
          cid,
          chat,
          isPinned,
          modifier,
          lastRow,
          onMore,
      )
    } else {
      val markRead: () -> Unit = remember(cid) { { Motion.tapHaptic() } }
      val saveLater: () -> Unit =
          remember(cid) {
            {
              Motion.tapHaptic()
              laterFor.value = cid
            }
          }
      SwipeRow(
          onFar = markRead,
          onLeft = saveLater,
          leftLabel = "Read",
          rightLabel = "Later",
          modifier = modifier,
      ) {
        val chat = chats.value[cid] ?: return@SwipeRow
        val isPinned = cid in pinned
        val lastRow = i < rows.value.size - 1
        val onMore: () -> Unit = remember(cid) { { menu.value = cid } }
        // Panel and item animation already sit on SwipeRow, so the inner row gets a bare Modifier.
        com.mellarex.app.ui.screens.ChatListRow(
            cid,
            chat,
            isPinned,
            Modifier,
            lastRow,
            onMore,
        )
      }
    }
  }
}
