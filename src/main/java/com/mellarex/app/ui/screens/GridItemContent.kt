/*
 * Draws one staggered-grid cell. It finds the id at the index and skips it if chats has no row for
 * it. Otherwise it passes BoardCard an animated modifier and a remembered handler that writes the
 * id into menu.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mellarex.app.data.ChatRow
import com.mellarex.app.ui.Motion

internal class GridItemContent(
    private val items: List<String>,
    private val chats: State<Map<String, ChatRow>>,
    private val pinned: List<String>,
    private val menu: MutableState<String?>,
    private val slid: Modifier,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val id = items[index]
        val row = chats.value[id] ?: return
        val isPinned = pinned.contains(id)
        // animateItem is a member of the item scope, hence with(scope); slid is chained after the
        // animation.
        val modifier = with(scope) {
            Modifier.animateItem(
                fadeInSpec = Motion.enter(260),
                placementSpec = Motion.snappy(),
                fadeOutSpec = Motion.exit(160),
            ).then(slid)
        }
        val onMark = remember(id) { OpenChatMenu(menu, id) }
        BoardCard(id = id, row = row, pinned = isPinned, modifier = modifier, onMark = onMark)
    }
}
